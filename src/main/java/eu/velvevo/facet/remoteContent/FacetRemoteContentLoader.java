package eu.velvevo.facet.remoteContent;

import com.velvevo.m.bdp.facet.FacetLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Creates the FacetRemoteContent from the root element, reading code, locationXPath and xpathNs.
 * xpathNs holds the namespace declarations the XPath uses.
 */
public class FacetRemoteContentLoader extends FacetLoader {
  
  public static final String ATT_LOCATION_XPATH  = "locationXPath";
  public static final String ATT_XPATHNS         = "xpathNs";
  
  // L'instance en cours de chargement
  protected FacetRemoteContent fModule;
  
  /**
   * Retourne le module en cours de chargement/chargé.
   * 
   * @return le module ou null si non encore démarré.
   */
  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }
  
  /**
   * Appelé par le Handler quand une nouvelle balise commence.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Au debut de l'élément racine, on crée le module associé.
    if (isRootElt()) {
      // On lit le 'codeModule', et on crée le module vide.
      String vCodeModule = pAttributes.getValue("code");
      // The XPath is compiled while loading, so a syntax error stops the load instead of surfacing
      // at the first request.
      fModule = new FacetRemoteContent(fType, vCodeModule);
      // Préparation du xpath pour la récupération de l'adresse
      fModule.setXPath(pAttributes.getValue(ATT_LOCATION_XPATH), pAttributes.getValue(ATT_XPATHNS));
    }
    return true;
  }
}
