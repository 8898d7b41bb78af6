/*
 * Permissions checked by the admin-pack dialog, one per action. Each is obtained from the global
 * permission manager under a "dialog.adminPack#" key and tied to a pack permission. InfoPack and
 * ListPacks both map to the pack-listing permission.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.wsp.pack.Pack_Perms;

public interface SvcAdminPack_Perms {
    
  IPermission 
    DownloadPack = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#DownloadPack", Pack_Perms.download_wspPack, IUser.PERM_APPLY_ON),
    ListPacks = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#ListPacks", Pack_Perms.list_wspPacks, IUser.PERM_APPLY_ON),
    InfoPack = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#InfoPack", Pack_Perms.list_wspPacks, IUser.PERM_APPLY_ON),
    InstallPack = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#InstallPack", Pack_Perms.install_wspPack, IUser.PERM_APPLY_ON),
    UninstallPack = PermissionMgr.GLOBAL.getOrCreate("dialog.adminPack#UninstallPack", Pack_Perms.uninstall_wspPack, IUser.PERM_APPLY_ON);


}
