package eu.velvevo.core.service.token;

import org.xml.sax.Attributes;

import eu.velvevo.core.service.SvcLoaderBase;

/**
 * Loads a token service: attributes "code" and "timeout" (lifetime of a token in ms, 60000 by
 * default).
 */
public class SvcTokenLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      SvcToken<String> vSvc = new SvcToken<String>();
      // The service is registered under the root's "code" attribute.
      fCurrentService = vSvc.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      String vTimeout = pAttributes.getValue("timeout");
      // The value is in ms. Without it, 60000 is kept. A value that is not a number makes loading
      // throw.
      if (vTimeout != null) vSvc.setTimeout(Long.parseLong(vTimeout));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
