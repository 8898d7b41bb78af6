package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

/**
 * A workspace whose nodes are those of the content root of its definition.
 */
public class HWorkspaceFs implements IHWorkspace {

  /**
   * Every member reads the definition at call time, so changes to it show through.
   */
  protected final IWspDefinition fWspDefinition;

  public HWorkspaceFs(IWspDefinition pWspDefinition) {
    fWspDefinition = pWspDefinition;
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public IWspTypeInst getWspType() {
    return fWspDefinition.getWspType();
  }

  @Override
  public String hGetCodeWorkspace() {
    return fWspDefinition.getWspCode();
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // The URI is resolved from the content root of the definition, so "" gives that root itself.
    return fWspDefinition.getSrcRootContent().findNodeByUri(pUri);
  }

  /**
   * A super admin holds every permission; another user, those that its roles on the node get from
   * the extension points of the node.
   */
  @Override
  public boolean hasPermission(IPermission pPerm, ISrcNode pNode) {
    IUser vUser = ThreadUser.getUser();
    // With no user on the thread, nothing is granted, not even what a role would grant.
    if (vUser == null) return false;
    if (vUser.isSuperAdmin()) return true;
    // A node without the extension-points aspect grants nothing to a user who is not a super
    // admin.
    ExtPoints vExtPoints = (ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT);
    return vExtPoints != null && vExtPoints.hasPermission(pPerm, SrcFeatureRoles.getRoles(pNode));
  }
}
