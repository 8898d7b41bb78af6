package eu.velvevo.wsp.repos;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.wsp.pack.PackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.res.IResMgr;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

/**
 * Loads a repository service: &lt;service type code&gt;, whose child &lt;resMgr type&gt; is read
 * by the loader class of its "type" (an IObjectLoader&lt;IResMgr&gt;, e.g. ResMgrLoader), as is its
 * child &lt;wspProvider type&gt; (an IObjectLoader&lt;IWspProvider&gt;, e.g. FsWspProviderLoader). The
 * packs are kept in the folder "packs" of the repository's folder, the setting
 * "velvevo.reposFolder" (target/repos by default).
 */
public class SvcRepositoryLoader extends SvcLoaderBase {

  public static final String PROP_reposFolder = "velvevo.reposFolder";

  public static final String TAG_resMgr = "resMgr";

  public static final String TAG_wspProvider = "wspProvider";

  @Override
  @SuppressWarnings("unchecked")
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // The property is read at each root element; by default the folder is "target/repos/packs".
      PackMgr vPackMgr = new PackMgr(Paths.get(System.getProperty(PROP_reposFolder, "target/repos"), "packs"));
      fCurrentService = new SvcRepository(vPackMgr).declareInUniverse(fUniverse, pAttributes.getValue("code"));
    } else if (pLocalName == TAG_resMgr || pLocalName == TAG_wspProvider) {
      // "type" names a loader class with a public no-arg constructor. It must extend
      // UniverseSubLoaderBase and implement the matching IObjectLoader, or a cast fails.
      UniverseSubLoaderBase vLoader = (UniverseSubLoaderBase) Class.forName(pAttributes.getValue("type")).getConstructor().newInstance();
      vLoader.setContext(fContext);
      vLoader.setCurrentDataResolver(fDataResolver);
      vLoader.setUniverse(fUniverse);
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      // The order of the children matters: setWspProvider runs initProvider at once, so a
      // wspProvider placed before resMgr sees no ResMgr during its init.
      if (pLocalName == TAG_resMgr) ((SvcRepository) fCurrentService).setResMgr(((IObjectLoader<IResMgr>) vLoader).getLoadedObject());
      else ((SvcRepository) fCurrentService).setWspProvider(((IObjectLoader<IWspProvider>) vLoader).getLoadedObject());
    } else {
      // False: the element is not handled here.
      return false;
    }
    return true;
  }
}
