/*
 * Registers the liaise service's permissions in the global manager: admin_liaise under the root
 * admin permission, then two permissions under it for listing all clients and for asking for
 * maintenance; each parent is declared before its children.
 */
package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcLiaise_Perms {
  
  // Un admin du service
  IPermission admin_liaise = PermissionMgr.GLOBAL.getOrCreate("admin.liaise", Root_Perms.admin, IUser.PERM_APPLY_ON);

  IPermission list_allClients = PermissionMgr.GLOBAL.getOrCreate("server.liaise#list.allClients", admin_liaise, IUser.PERM_APPLY_ON);

  IPermission askFor_maintenance = PermissionMgr.GLOBAL.getOrCreate("server.liaise#askFor.maintenance", admin_liaise, IUser.PERM_APPLY_ON);
}
