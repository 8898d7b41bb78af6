package eu.velvevo.wsp.service.wspworking;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * The working states of the clients on a node: reading them, declaring a reading or a writing.
 */
public interface SvcWspWorking_Perms {

  /**
   * Reading the states and declaring a reading both go with Node_Perms.read_node. Declaring a
   * writing goes with write_node_update instead.
   */
  IPermission getStates = PermissionMgr.GLOBAL.getOrCreate("dialog.wspWorking#getStates", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  IPermission setState_reading = PermissionMgr.GLOBAL.getOrCreate("dialog.wspWorking#setState.reading", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  IPermission setState_writing = PermissionMgr.GLOBAL.getOrCreate("dialog.wspWorking#setState.writing", Node_Perms.write_node_update, ISrcNode.PERM_APPLY_ON);
}
