package eu.velvevo.commons.security;

/**
 * Roots of the permission tree: the administration of the system and of the contents.
 */
public interface Root_Perms {

  /**
   * Created in GLOBAL when the interface is first initialized.
   */
  IPermission adminSyst = PermissionMgr.GLOBAL.getOrCreate("adminSyst", null, null);
  IPermission admin = PermissionMgr.GLOBAL.getOrCreate("admin", null, null);
}
