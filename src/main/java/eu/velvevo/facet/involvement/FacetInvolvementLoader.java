package eu.velvevo.facet.involvement;

import com.velvevo.m.bdp.facet.FacetLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Creates the FacetInvolvement from the root element's code attribute. It needs no other settings,
 * so every other element is ignored.
 */
public class FacetInvolvementLoader extends FacetLoader {
  
  protected FacetInvolvement fModule = null;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // On crée une nouvelle instance de FacetInvolvement et on l'initialise
      // A l'intérieur de l'élément de définition de cette Facette
      if(isRootElt()){
        String vCodeModule = pAttributes.getValue("code");
        fModule = new FacetInvolvement(fType, vCodeModule);
      }
      return true;
  }
}
