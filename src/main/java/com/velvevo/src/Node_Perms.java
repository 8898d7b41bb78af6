/*
 * Registers three permissions on source nodes with the global permission manager, each made with
 * the admin root permission and the node scope of ISrcNode.
 */
package com.velvevo.src;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;

/**
 * Permissions on the source nodes.
 */
public interface Node_Perms {

  IPermission read_node = PermissionMgr.GLOBAL.getOrCreate("read.node", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
  IPermission write_node_update = PermissionMgr.GLOBAL.getOrCreate("write.node.update", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
  IPermission write_node_delete = PermissionMgr.GLOBAL.getOrCreate("write.node.delete", Root_Perms.admin, ISrcNode.PERM_APPLY_ON);
}
