/*
 * Registers the permissions of the brick provider dialogs, all applying to users: read_bricks is
 * built on the admin root permission, and GetBrick and GetIndex are each built on read_bricks.
 */
package eu.velvevo.wsp.service.brick;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.user.IUser;

public interface SvcBrickProvider_Perms {

  IPermission read_bricks = PermissionMgr.GLOBAL.getOrCreate("read.bricks", Root_Perms.admin, IUser.PERM_APPLY_ON);
  IPermission GetBrick = PermissionMgr.GLOBAL.getOrCreate("dialog.brickProvider#GetBrick", read_bricks, IUser.PERM_APPLY_ON);
  IPermission GetIndex = PermissionMgr.GLOBAL.getOrCreate("dialog.brickProvider#GetIndex", read_bricks, IUser.PERM_APPLY_ON);
}
