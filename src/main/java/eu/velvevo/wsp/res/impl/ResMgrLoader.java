package eu.velvevo.wsp.res.impl;

import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;

import org.xml.sax.Attributes;

public class ResMgrLoader extends UniverseSubLoaderBase  implements IObjectLoader<IResMgr> {


  /**
   * Nom de l'attribut donnant la racine des ressources (requis).
   */
  public static final String ATT_rootFolder = "rootFolder";

  /**
   * Sous manager de ressources.
   */
  public static final String TAG_subResMgr = "subResMgr";

  protected ResMgr            fResMgr = null;

  @Override
  public IResMgr getLoadedObject() {
    return fResMgr;
  }

  @Override
  protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // Created before the root folder is checked so subclasses can pick the manager type from the
      // attributes.
      fResMgr = xNewUpdtMgr(pAttributes);

      String vRoot = pAttributes.getValue(ATT_rootFolder);
      if (vRoot == null || vRoot.length() == 0) {
        // The root folder is required: a missing or empty attribute aborts loading instead of
        // defaulting.
        throw LogMgr.newException("RestMgrLoader : No root folder defined in attribute '%s'.", ATT_rootFolder);
      }
      File vRootFolder = new File(replaceSystemProps(vRoot));
      if (!vRootFolder.isAbsolute()) {
        // A relative root is resolved against the folder holding the current source file, not the
        // working directory.
        File vFrom = new File(SrcFeatureAlternateUrl.getFilePath(getCurrentSrcNode())).getParentFile();
        vRootFolder = new File(vFrom, replaceSystemProps(vRoot));
      }
      fResMgr.initMgr(vRootFolder);
      return false;
    } else if (pLocalName==TAG_subResMgr) {
      xStartElementSubResMgr(pUri, pLocalName, pQName, pAttributes);
    }
    return false;
  }

  protected void xStartElementSubResMgr(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {
    // Subtag pour load un IResMgrLoader
    String vType = pAttributes.getValue("type");
    // The "type" attribute must name a class with a public no-arg constructor implementing
    // IObjectLoader<IResMgr>; a missing type fails in Class.forName.
    Class<IObjectLoader<IResMgr>> vClass = (Class<IObjectLoader<IResMgr>>)Class.forName(vType);
    IObjectLoader<IResMgr> vSubLoader =  vClass.newInstance();
    vSubLoader.setContext(fContext);
    // Only universe-aware sub-loaders get the data resolver and universe; other loaders get just
    // the context.
    if(vSubLoader instanceof UniverseSubLoaderBase){
      UniverseSubLoaderBase vUSubLoader = (UniverseSubLoaderBase) vSubLoader;
      vUSubLoader.setCurrentDataResolver(fDataResolver);
      vUSubLoader.setUniverse(fUniverse);
    }
    // The sub-loader consumes this element's subtree, so its result is read only after this call.
    vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    fResMgr.setSubResMgr(vSubLoader.getLoadedObject());
  }

  /**
   * Est appelé avant d'appeler {@link ResMgr#initMgr(File)}, pour obtenir le
   * manager à initialiser. Si besoin, utiliser une instance d'une sous classe.
   * Si la sous classe ajoute des tags, la méthode
   * {@link #xStartElement(String, String, String, Attributes)} doit être
   * surchargée.
   */
  protected ResMgr xNewUpdtMgr(Attributes pAttributes) {
    return new ResMgr();
  }
}
