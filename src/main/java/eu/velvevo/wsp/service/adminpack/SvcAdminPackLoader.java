/*
 * SAX handler that builds an admin-pack service from the root element and declares it in the
 * universe under the element's code attribute. A missing code, or a failure during declaration, is
 * published as an error without stopping the parse. All nested elements go to the base loader.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

public class SvcAdminPackLoader extends SvcWspBaseLoader {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if(vCode != null) {
        try {
          fCurrentService = new SvcAdminPack();
          fCurrentService.declareInUniverse(fUniverse, vCode);
        } catch (Exception e) {
          LogMgr.publishException( e, "Le chargement du service '"+vCode+"' a échoué lors de la lecture de la source '"+getCurrentSrcNode()+"'.");
        }
      } else {
        LogMgr.publishException( "Le tag '"+pLocalName+"' du document source ["+getCurrentSrcNode()+"] n'a pas pas d'attribut '"+"code"+"'.");
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

}
