package eu.velvevo.wsp.service.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;

/**
 * Permissions for the two actions SvcSearchSender answers: Search applies on a source node,
 * SearchRepos on a user.
 */
public interface SvcSearch_Perms {

  /**
   * Permission de réaliser une recherche dans un noeud
   */
  public static final IPermission Search = PermissionMgr.GLOBAL.getOrCreate("dialog.search#Search", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  
  /**
   * Permission de réaliser une recherche dans un entrepôt
   */
  public static final IPermission SearchRepos = PermissionMgr.GLOBAL.getOrCreate("dialog.search#SearchRepos", Node_Perms.read_node, IUser.PERM_APPLY_ON);
  
  
}
