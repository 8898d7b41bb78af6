/*
 * Declares the permissions the WebDAV dialog checks on workspace nodes, each obtained from
 * PermissionMgr.GLOBAL under a "dialog.wspDav#" key, tied to a node or item permission and applied
 * on the node.
 */
package eu.velvevo.wsp.service.wspdav;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.item.Item_Perms;

/**
 * The dialog's read, put, remove and MKCOL checks each use one of these constants.
 */
public interface SvcWspDav_Perms {

  public static final IPermission GET       = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#GET"        ,  Node_Perms.read_node       , ISrcNode.PERM_APPLY_ON);
  public static final IPermission PUT       = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#PUT"        ,  Node_Perms.write_node_update, ISrcNode.PERM_APPLY_ON);
  public static final IPermission REMOVE    = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#REMOVE"     ,  Node_Perms.write_node_delete, ISrcNode.PERM_APPLY_ON);
  /**
   * Creating an item and creating a space are separate permissions, chosen from the node's URI
   * type.
   */
  public static final IPermission MKCOL_item  = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#MKCOL.item"  ,  Item_Perms.create_item     , ISrcNode.PERM_APPLY_ON);
  public static final IPermission MKCOL_space = PermissionMgr.GLOBAL.getOrCreate("dialog.wspDav#MKCOL.space" ,  Item_Perms.create_space    , ISrcNode.PERM_APPLY_ON);

}
