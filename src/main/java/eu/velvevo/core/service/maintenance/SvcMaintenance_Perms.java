/*
 * Registers the maintenance permissions as a chain under the system admin permission:
 * use_inMaintenance, set_maintenance beneath it, and one permission per dialog action under each
 * of those. Declaration order matters because every parent must already be initialised.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcMaintenance_Perms {

  IPermission use_inMaintenance = PermissionMgr.GLOBAL.getOrCreate("use.inMaintenance", Root_Perms.adminSyst, null);
  IPermission set_maintenance = PermissionMgr.GLOBAL.getOrCreate("set.maintenance", use_inMaintenance, null);
  IPermission GetMaintenanceMode = PermissionMgr.GLOBAL.getOrCreate("dialog.maintenance#GetMaintenanceMode", use_inMaintenance, IUser.PERM_APPLY_ON);
  IPermission SetMaintenanceMode = PermissionMgr.GLOBAL.getOrCreate("dialog.maintenance#SetMaintenanceMode", set_maintenance, IUser.PERM_APPLY_ON);
}
