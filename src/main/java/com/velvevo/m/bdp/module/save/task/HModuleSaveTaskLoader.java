package com.velvevo.m.bdp.module.save.task;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.lifecycle.LifeCycleLoader;

import org.xml.sax.Attributes;

/**
 * Loader for a save-task module. The root element creates the module or merges into an existing
 * one, and each lifeCycle child is read into that module's life cycle.
 */
public class HModuleSaveTaskLoader extends HModuleLoader{
  /**
   * Objet de définition de module construit
   */
  protected HModuleSaveTask fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  /**
   * Lecture de la description XML du module
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()){
      //Crée une instance de module commun le code est déjà défini
      String vCodeModule = pAttributes.getValue("code"); //$NON-NLS-1$
      IHModule vModule = fType.getModule(vCodeModule);
      // This is an exact class test, so a module of a subclass registered under the same code is
      // replaced by a new HModuleSaveTask instead of being reused.
      if(vModule == null || vModule.getClass() != HModuleSaveTask.class){
        //Nouveau
        fModule = new HModuleSaveTask(fType, vCodeModule);
      }else{
        //Fusion : l'existant est réutilisé
        fModule = (HModuleSaveTask)vModule;
      }
      // If dropHistory is absent, a merged module keeps its current setting. Any value other than
      // "always" sets it to false.
      String vDropHisto = pAttributes.getValue("dropHistory"); //$NON-NLS-1$
      if (vDropHisto != null)
        fModule.setDropHistory(vDropHisto.equals("always")); //$NON-NLS-1$
    }else if(pLocalName == "lifeCycle"){ //$NON-NLS-1$
      // This relies on fModule having been set by the root element. The LifeCycleLoader then reads
      // this element's SAX events into the module's life cycle.
      LifeCycleLoader vLCLoader = new LifeCycleLoader(fModule.getLifeCycle(), fDataResolver);
      vLCLoader.setContext(fContext);
      vLCLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
