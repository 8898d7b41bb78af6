package eu.velvevo.wsp.service;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the loaders of the services on a repository: the child &lt;repository code&gt; names the
 * service that holds the repository.
 */
public abstract class SvcWspBaseLoader extends SvcLoaderBase {

  public static final String TAG_repository = "repository";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Handles only "repository". Its code is stored on the current service, which must be an
    // SvcWspBase for the cast to hold.
    if (pLocalName == TAG_repository) {
      ((SvcWspBase) fCurrentService).setReposSvcCode(pAttributes.getValue("code"));
      return true;
    }
    return false;
  }
}
