package eu.velvevo.commons.security;

/**
 * A permission, granted with its ancestors: who is granted a permission is granted its
 * descendants.
 */
public interface IPermission {

  /**
   * The key under which PermissionMgr registers the permission.
   */
  public String getName();

  /**
   * @return the parent permission, or null for a root.
   */
  public IPermission getParent();
}
