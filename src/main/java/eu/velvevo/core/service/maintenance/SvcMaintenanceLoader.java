package eu.velvevo.core.service.maintenance;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * The root element names the service to create or reuse. Each execFrameAction child registers a
 * per-frame action.
 */
public class SvcMaintenanceLoader extends SvcLoaderBase {


  /**
   * Commence à traiter un élément XML.
   * @param pUri : URI du namespace de l'élément courant (chaîne vide si pas de namespace, jamais nulle ! ).
   * @param pLocalName : nom local de l'élément, sans préfixe (null si namespaces XML non pris en compte).
   * @param pQName : qn nom complet de l'élément, avec préfixe.
   * @param pAttributes : interface pour avoir accés aux attributs (familles, namespaces, etc...)
   * @throws Exception
   * @see eu.velvevo.core.service.SvcLoaderBase#xStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      IService vSvc = fUniverse.getService(vCode);
      // Reuses a SvcMaintenance already declared under this code. If the code is unknown or bound
      // to another service type, a new one is declared.
      if((vSvc instanceof SvcMaintenance) == false) {
        fCurrentService = new SvcMaintenance();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } else {
        fCurrentService = (SvcMaintenance) vSvc;
      }
    }
    else if (pLocalName == "execFrameAction") {
      // The class attribute must name a class with a public no-argument constructor that
      // implements IMaintenanceExecFrameAction. Otherwise loading throws.
      SvcMaintenance.IMaintenanceExecFrameAction vAct = (SvcMaintenance.IMaintenanceExecFrameAction) Class.forName(pAttributes.getValue("class")).newInstance();
      // The code attribute is the exec frame code looked up in SvcMaintenance.setMaintenanceMode.
      getService().setExecFrameAction(pAttributes.getValue("code"), vAct);
    }
    else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  
  private SvcMaintenance getService() {
    return (SvcMaintenance)fCurrentService;
  }

}
