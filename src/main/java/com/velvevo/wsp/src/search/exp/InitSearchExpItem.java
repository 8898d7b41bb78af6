/*
 * Registers the workspace search expressions, each under its ID, with SearchExpMgr, and three
 * search functions under literal names with SearchFuncMgr. All registration happens in a static
 * block, so it runs once, when the JVM initializes this class, and nothing is registered before
 * then.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.SearchExpMgr;
import com.velvevo.src.search.SearchFuncMgr;
import com.velvevo.wsp.src.search.func.AccountPropFunc;
import com.velvevo.wsp.src.search.func.ItemPropFunc;
import com.velvevo.wsp.src.search.func.Uri2Space;

public class InitSearchExpItem {

  /**
   * Classe qui contient juste un bloc d'initialisation où l'on va enregistrer la totalité des expressions auprès du service SearchExpMgr
   */
  static {
    // Enregistrement des expressions xml liés au workspace
    SearchExpMgr.registerExp(Items.ID, Items.class);
    // Each ID is read when the block runs, so an ID field changed afterwards is not reflected in
    // the registry.
    SearchExpMgr.registerExp(ItemExternals.ID, ItemExternals.class);
    SearchExpMgr.registerExp(ItemsInAir.ID, ItemsInAir.class);
    SearchExpMgr.registerExp(ItemOrphan.ID, ItemOrphan.class);
    SearchExpMgr.registerExp(ItemPropsDate.ID, ItemPropsDate.class);
    SearchExpMgr.registerExp(ItemPropsNumber.ID, ItemPropsNumber.class);    
    SearchExpMgr.registerExp(ItemPropsRegexp.ID, ItemPropsRegexp.class);
    SearchExpMgr.registerExp(ItemTitleRegexp.ID, ItemTitleRegexp.class);
    SearchExpMgr.registerExp(ItemCodeOrTitle.ID, ItemCodeOrTitle.class);
    SearchExpMgr.registerExp(ItemSgnRegexp.ID, ItemSgnRegexp.class);
    SearchExpMgr.registerExp(ItemModel.ID, ItemModel.class);
    SearchExpMgr.registerExp(ItemSrcType.ID, ItemSrcType.class);
    SearchExpMgr.registerExp(ItemStatus.ID, ItemStatus.class);
    SearchExpMgr.registerExp(SwitchWspSubExp.ID, SwitchWspSubExp.class);
    SearchExpMgr.registerExp(NodesInTrash.ID, NodesInTrash .class);
    
    // Enregistrement des fonctions liées au workspace
    SearchFuncMgr.registerFunction("AccountPropFunc", AccountPropFunc.class);
    SearchFuncMgr.registerFunction("ItemPropFunc", ItemPropFunc.class);
    SearchFuncMgr.registerFunction("Uri2Space", Uri2Space.class);
  }
  
  
  
  
}
