package com.velvevo.m.bdp.item.fs;

import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.universe.UniverseLoader;

import org.xml.sax.Attributes;

/**
 * Lis les déclarations des permissions dans le workspace lors de l'indexation.
 * 
 */
public class PermsContentHandler extends FragmentSaxHandlerBase {

  /** TAG pour l'élément XML des permissions */
  public static final String TAG_perms = "perms";

  /** Le gestionnaire de permissions alimenté par les déclarations lues */
  protected PermissionMgr fPermsMgr;

  public PermsContentHandler(PermissionMgr pPermsMgr) {
    super();
    fPermsMgr = pPermsMgr;
  }

  /**
   * Always returns true. Only addPermission elements declare a permission into fPermsMgr; perms
   * and any other element are ignored.
   */
  public boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_perms) {
      // Ne rien faire
    } else if (pLocalName == "addPermission") {
      UniverseLoader.declarePermission(fPermsMgr, pAttributes);
    }
    return true;
  }
}
