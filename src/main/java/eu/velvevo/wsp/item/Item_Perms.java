/*
 * Declares two global permissions, one to create an item and one to create a space. Each is
 * obtained from PermissionMgr.GLOBAL under Root_Perms.admin and applied on source nodes.
 */
package eu.velvevo.wsp.item;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions on the items and spaces of a workspace.
 */
public interface Item_Perms {

  IPermission create_item = PermissionMgr.GLOBAL.getOrCreate("create.item", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
  IPermission create_space = PermissionMgr.GLOBAL.getOrCreate("create.space", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
}
