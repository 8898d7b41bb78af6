/*
 * Reads the definition of a brick provider service: the root element's code attribute declares a
 * new SvcBrickProvider in the universe under that code, and any other element goes to the
 * repository-aware base loader.
 */
package eu.velvevo.wsp.service.brick;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcBrickProviderLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Stays true for the root even when its code is missing or the declaration fails: those cases
    // are only logged.
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if(vCode != null) {
        try {
          fCurrentService = new SvcBrickProvider();
          fCurrentService.declareInUniverse(fUniverse, vCode);
        } catch (Exception e) {
          LogMgr.publishException(e, "Loading the service '"+vCode+"' failed while reading the source '"+getCurrentSrcNode()+"'.");
        }
      } else {
        LogMgr.publishException("The tag '"+pLocalName+"' of the source document ["+getCurrentSrcNode()+"] has no attribute 'code'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
