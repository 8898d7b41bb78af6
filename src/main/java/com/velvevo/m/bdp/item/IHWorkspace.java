package com.velvevo.m.bdp.item;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

/**
 * A workspace of a repository, over its definition.
 */
public interface IHWorkspace {

  public IWspDefinition getWspDefinition();

  public IWspTypeInst getWspType();

  /**
   * The code of the workspace; HWorkspaceFs gives the workspace code of its definition.
   */
  public String hGetCodeWorkspace();

  /**
   * @param pUri "" for the root of the content, else "/a/b".
   */
  public ISrcNode findNodeByUri(String pUri);

  /**
   * @return true when the user of the current thread holds the permission on the node.
   */
  public boolean hasPermission(IPermission pPerm, ISrcNode pNode);
}
