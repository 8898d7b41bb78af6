/*
 * Declares a new SvcUserMgr in the universe under the root element's "code". Every other element
 * is passed to the base loader.
 */
package eu.velvevo.core.service.usermgr;

import org.xml.sax.Attributes;

import eu.velvevo.core.service.SvcLoaderBase;

public class SvcUserMgrLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = new SvcUserMgr().declareInUniverse(fUniverse, pAttributes.getValue("code"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
