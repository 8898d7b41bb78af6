/*
 * Copies the user's roles into a new mutable HashSet, or gives an immutable empty set when they
 * are null.
 */
package eu.velvevo.commons.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sets of role codes.
 */
public class RolesSet {

  public static Set<String> getRoles(IRolesCurrentUser pUser) {
    return pUser.getUserRoles() != null ? new HashSet<String>(pUser.getUserRoles()) : Collections.<String>emptySet();
  }
}
