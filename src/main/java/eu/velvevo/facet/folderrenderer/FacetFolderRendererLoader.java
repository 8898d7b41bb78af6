package eu.velvevo.facet.folderrenderer;

import com.velvevo.m.bdp.facet.FacetLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Builds a FacetFolderRenderer from the root element of its definition, reading the code,
 * tagRootQName and tagRootNs attributes.
 */
public class FacetFolderRendererLoader extends FacetLoader {
  
  public static final String ATT_TAGROOTQNAME  = "tagRootQName";
  public static final String ATT_TAGROOTNS     = "tagRootNs";
  
  //L'instance en cours de chargement
  protected FacetFolderRenderer fModule = null;  
  
  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }
  
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // On crée une nouvelle instance de FacetFolderRenderer et on l'initialise
    // A l'intérieur de l'élément de définition de cette Facette
    if (isRootElt()) {
      // Only the root element creates and configures the facet. Nested elements are accepted but
      // ignored.
      String vCodeModule = pAttributes.getValue("code");
      fModule = new FacetFolderRenderer(fType, vCodeModule);
      fModule.setQName(pAttributes.getValue(ATT_TAGROOTQNAME));
      fModule.setNs(pAttributes.getValue(ATT_TAGROOTNS));
    }
    return true;
  }
}
