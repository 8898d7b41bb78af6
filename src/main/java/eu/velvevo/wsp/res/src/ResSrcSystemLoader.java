/*
 * Rebuilds a ResSrcSystem from the source element. The root element creates the system and applies
 * checkCase, defaulting to false, and elapseMsScanUpdates, defaulting to Integer.MAX_VALUE. A
 * nested res element is parsed by a loader obtained from the owner's resource manager. When the
 * root element closes, the system is rooted at that resource. The owner must implement
 * IResMgrHolder.
 */
package eu.velvevo.wsp.res.src;

import com.velvevo.src.system.SrcSystemLoaderBase;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

import org.xml.sax.Attributes;

public class ResSrcSystemLoader extends SrcSystemLoaderBase {

  protected String fKeyRes = null;


  @Override
  protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws Exception {
    if(isRootElt()){
      fCurrentSystem = new ResSrcSystem(fOwner);
      String vCheckCase = pAttributes.getValue("checkCase");
      if (vCheckCase != null && vCheckCase.length() > 0) {
        ((ResSrcSystem) fCurrentSystem).setCheckCase(Boolean.parseBoolean(vCheckCase));
      } else {
        ((ResSrcSystem) fCurrentSystem).setCheckCase(false);
      }
      String vElapse = pAttributes.getValue("elapseMsScanUpdates");
      // A non-numeric value makes parseInt throw a NumberFormatException.
      if (vElapse != null && vElapse.length() > 0) {
       ((ResSrcSystem) fCurrentSystem).setElapseMsScanUpdates(Integer.parseInt(vElapse));
      } else {
       ((ResSrcSystem) fCurrentSystem).setElapseMsScanUpdates(Integer.MAX_VALUE);
      }
    }else if(pLocalName=="res"){
      fKeyRes = pAttributes.getValue("key");
      IResMgr vResMgr = getResMgr();
      IObjectLoader<IRes> vResLoader = vResMgr.createResLoader();
      vResLoader.setContext(fContext);
      // The sub-loader takes over the XML reader for the res fragment. If that element has no key,
      // it yields null, and initSrcSystemFromRes later throws.
      vResLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      ((ResSrcSystem) fCurrentSystem).setRes(vResLoader.getLoadedObject());
    }
    return true;
  }


  @Override
  protected void xEndElement(String pNamespaceURI,String pLocalName,String pQName) throws Exception {
    // A res element must have been parsed before the root element closes, otherwise
    // initSrcSystemFromRes throws.
    if(isRootElt()){
      ((ResSrcSystem) fCurrentSystem).initSrcSystemFromRes();
    }
  }

  protected IResMgr getResMgr() {
    // An owner that is not an IResMgrHolder causes a ClassCastException here.
    return ((IResMgrHolder) getOwner()).getResMgr();
  }
}
