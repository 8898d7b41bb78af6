/*
 * Builds a single-transform module from its XML description, one SAX start event at a time. The
 * root element either reuses the module already registered on the type under its "code" attribute
 * or creates a new one, then builds its transform parameters from the "transform" attribute. Each
 * later "param" element adds one key/value pair to those parameters, so the root must be read
 * before any param.
 */
package com.velvevo.m.bdp.module.transform;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.src.transform.TfmParams;

import org.xml.sax.Attributes;

public class HModuleTransformMonoLoader extends HModuleLoader {
  public static final String TAG_MODULE_ATT_TRANSFORM = "transform"; //$NON-NLS-1$
  public static final String TAG_PARAM = "param"; //$NON-NLS-1$
  public static final String TAG_PARAM_ATT_KEY = "code"; //$NON-NLS-1$
  public static final String TAG_PARAM_ATT_VALUE = "valeur"; //$NON-NLS-1$

  /**
   * Objet de définition de module construit
   */
  protected HModuleTransformMono fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()){
      //Crée une instance de module commun le code est déjà défini
      String vCodeModule = pAttributes.getValue("code"); //$NON-NLS-1$
      IHModule vModule = fType.getModule(vCodeModule);
      // A null or differently typed module fails instanceof, so a new module is created;
      // subclasses of the mono module are reused.
      if(vModule instanceof HModuleTransformMono){
        //Fusion : l'existant est réutilisé
        fModule = (HModuleTransformMono)vModule;
      }else{
        //Nouveau
        fModule = new HModuleTransformMono(fType, vCodeModule);
      }
      //Lecture.
      String vVal = pAttributes.getValue(TAG_MODULE_ATT_TRANSFORM);
      // Replaces the transform reference even on a reused module, so params added through the
      // previous object are no longer reached here.
      fModule.fTransform = TfmParams.newTfmParamsOfType(vVal);
    }else if(pLocalName == TAG_PARAM){
      fModule.fTransform.putParam(pAttributes.getValue(TAG_PARAM_ATT_KEY), pAttributes.getValue(TAG_PARAM_ATT_VALUE));
    }else return false;
    return true;
  }
}
