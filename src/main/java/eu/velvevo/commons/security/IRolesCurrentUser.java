package eu.velvevo.commons.security;

import java.util.Collection;

/**
 * The roles that a user holds.
 */
public interface IRolesCurrentUser {

  /**
   * RolesSet takes null as no role.
   */
  public Collection<String> getUserRoles();
}
