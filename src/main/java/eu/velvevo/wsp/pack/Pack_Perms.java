/*
 * Declares the global permissions on workspace packs: list, download, install and uninstall.
 * Download is declared under list; the three others are declared under Root_Perms.adminSyst. All
 * apply on users.
 */
package eu.velvevo.wsp.pack;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface Pack_Perms {

  IPermission list_wspPacks = PermissionMgr.GLOBAL.getOrCreate("list.wspPacks", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
  IPermission download_wspPack = PermissionMgr.GLOBAL.getOrCreate("download.wspPack", list_wspPacks, IUser.PERM_APPLY_ON);
  IPermission install_wspPack = PermissionMgr.GLOBAL.getOrCreate("install.wspPack", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
  IPermission uninstall_wspPack = PermissionMgr.GLOBAL.getOrCreate("uninstall.wspPack", Root_Perms.adminSyst, IUser.PERM_APPLY_ON);
}
