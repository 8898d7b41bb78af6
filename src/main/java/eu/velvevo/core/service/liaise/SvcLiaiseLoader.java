package eu.velvevo.core.service.liaise;

import org.xml.sax.Attributes;

import eu.velvevo.core.service.SvcLoaderBase;

/**
 * Loads a liaise service: attributes "code" and "wsExecFrame" (the code of the websocket exec
 * frame whose clients it lists).
 */
public class SvcLiaiseLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element builds the service; nested elements go to the base loader.
    if (isRootElt()) {
      SvcLiaise vSvc = new SvcLiaise();
      // SAX gives null for an absent attribute, so a missing code or wsExecFrame arrives as null.
      fCurrentService = vSvc.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      vSvc.setWsExecFrameCd(pAttributes.getValue("wsExecFrame"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
