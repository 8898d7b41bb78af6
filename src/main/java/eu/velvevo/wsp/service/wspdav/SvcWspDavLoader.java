package eu.velvevo.wsp.service.wspdav;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Chargement des services "SvcWspDav" à partir des déclarations xml.
 * Overload de xStartElement pour la création des services "SvcWspDav".
 */
public class SvcWspDavLoader extends SvcWspBaseLoader {

  /**
   * Gestion du xml de chargement des fils descripteurs de la déclaration d'un service.
   */
  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element creates the service; any nested element goes to the base loader.
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // A root element with no code attribute, or a failed declaration, is logged and not thrown,
      // so loading carries on and the result is still true.
      if (vCode != null) {
        try {
          fCurrentService = new SvcWspDav();
          fCurrentService.declareInUniverse(fUniverse, vCode);
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
        }
      } else {
        LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    }
    // On appelle l'overload dans le cas où ce n'est pas le premier tag.
    else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
