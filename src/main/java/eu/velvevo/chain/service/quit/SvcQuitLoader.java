/*
 * Reads a quit service declaration. A root element's code attribute declares a new SvcQuit in the
 * universe, and its optional cycleAutoKill attribute, in milliseconds, starts or retunes the
 * watchdog; other elements go to the base loader.
 */
package eu.velvevo.chain.service.quit;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcQuitLoader extends SvcLoaderBase {

  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // Without a code no service is declared; the error is logged and reading goes on.
      if(vCode != null) {
        try {
          fCurrentService = new SvcQuit().declareInUniverse(fUniverse, vCode);
        } catch(Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode +"' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'." );
        }
      } else {
        LogMgr.publishException("Un tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut '" + "code" + "'.");      
      }
      String vCycleAutoKill = pAttributes.getValue("cycleAutoKill");
      if(vCycleAutoKill != null) {
        // A non-numeric value throws here and is only logged.
        try {
          ((SvcQuit)fCurrentService).setCycleAutoKill(Long.parseLong(vCycleAutoKill));
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }


}
