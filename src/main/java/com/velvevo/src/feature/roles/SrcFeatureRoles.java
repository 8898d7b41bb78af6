package com.velvevo.src.feature.roles;

import java.util.Collections;
import java.util.Set;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;

/**
 * The roles of the users on source nodes, and the extension points that tell what each role
 * grants.
 */
public class SrcFeatureRoles {

  /** The aspect that gives the ExtPoints of a node. */
  public static final ISrcAspectDef EXTPOINTS_ASPECT = new ISrcAspectDef() {};

  /** The aspect that gives the roles of the current user on a node (an IRolesCurrentUser). */
  public static final ISrcAspectDef USERROLES_ASPECT = new ISrcAspectDef() {};

  /**
   * @return the roles of the current user on the node, none when the node does not tell them.
   */
  public static Set<String> getRoles(ISrcNode pNode) {
    // The aspect is cast to IRolesCurrentUser; another type under this key throws
    // ClassCastException.
    IRolesCurrentUser vRoles = (IRolesCurrentUser) pNode.getAspect(USERROLES_ASPECT);
    // A node without the aspect gives an empty set, so ExtPoints grants nothing through roles.
    return vRoles != null ? RolesSet.getRoles(vRoles) : Collections.<String>emptySet();
  }
}
