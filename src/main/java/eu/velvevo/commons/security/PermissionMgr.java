package eu.velvevo.commons.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the permissions by name.
 */
public class PermissionMgr {

  /**
   * The registry shared by permissions declared as constants, such as those of Root_Perms.
   */
  public static final PermissionMgr GLOBAL = new PermissionMgr();

  protected static class Permission implements IPermission {
    protected final String fName;
    protected final IPermission fParent;
    protected final String fApplyOn;

    protected Permission(String pName, IPermission pParent, String pApplyOn) {
      fName = pName;
      fParent = pParent;
      fApplyOn = pApplyOn;
    }

    @Override
    public String getName() {
      return fName;
    }

    @Override
    public IPermission getParent() {
      return fParent;
    }

    @Override
    public String toString() {
      return fName;
    }
  }

  protected final Map<String, IPermission> fPerms = new ConcurrentHashMap<String, IPermission>();

  /**
   * An existing permission of that name is returned as it is.
   * @param pApplyOn the kind of object the permission applies on, or null.
   */
  public IPermission getOrCreate(String pName, IPermission pParent, String pApplyOn) {
    // The first creation wins: pParent and pApplyOn of a later call with the same name are
    // ignored. Concurrent callers get the same object.
    return fPerms.computeIfAbsent(pName, k -> new Permission(k, pParent, pApplyOn));
  }

  public IPermission getIfExist(String pName) {
    // A null name gives null, since ConcurrentHashMap takes no null key.
    return pName != null ? fPerms.get(pName) : null;
  }
}
