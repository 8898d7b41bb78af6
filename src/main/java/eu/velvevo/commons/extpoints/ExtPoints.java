package eu.velvevo.commons.extpoints;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.commons.security.IPermission;

/**
 * The extension points of a universe: here, the permissions that each role grants.
 */
public class ExtPoints {

  /** Role code to the names of the permissions it grants. */
  protected final Map<String, Set<String>> fGrants = new ConcurrentHashMap<String, Set<String>>();

  public void grant(String pRole, String pPermName) {
    // Concurrent key sets, so grants may be added while permissions are checked.
    fGrants.computeIfAbsent(pRole, k -> ConcurrentHashMap.newKeySet()).add(pPermName);
  }

  /**
   * A permission is granted when one of the roles grants it or one of its ancestors.
   */
  public boolean hasPermission(IPermission pPerm, Set<String> pRoles) {
    // Walks up from the permission through its parents, comparing names; the first granting role
    // wins, and no roles give false.
    for (IPermission vPerm = pPerm; vPerm != null; vPerm = vPerm.getParent()) {
      for (String vRole : pRoles) {
        Set<String> vGrants = fGrants.get(vRole);
        if (vGrants != null && vGrants.contains(vPerm.getName())) return true;
      }
    }
    return false;
  }
}
