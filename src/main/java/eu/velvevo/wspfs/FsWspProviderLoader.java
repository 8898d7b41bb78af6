package eu.velvevo.wspfs;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.SvcRepositoryLoader;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Loads the provider of the workspaces on files of a repository, &lt;wspProvider type/&gt;: its
 * folder is "wsps" in the repository's folder (the setting "velvevo.reposFolder").
 */
public class FsWspProviderLoader extends UniverseSubLoaderBase implements IObjectLoader<IWspProvider> {

  protected FsWspProvider fProvider;

  @Override
  public IWspProvider getLoadedObject() {
    return fProvider;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) return false;
    // Only the root element is handled. Without the system property, the folder is
    // target/repos/wsps, relative to the working directory.
    fProvider = new FsWspProvider(new File(System.getProperty(SvcRepositoryLoader.PROP_reposFolder, "target/repos"), "wsps"));
    return true;
  }
}
