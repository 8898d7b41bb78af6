package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * A node of a workspace.
 */
public interface IWspSrc {

  /**
   * The kinds of nodes of a workspace, told by their URI (see WspSrcUtil.getWspNodeType).
   */
  public enum WspNodeType {
    /** A folder of the workspace: a name without extension. */
    space,
    /** An item: a name with an extension. */
    item
  }

  /**
   * The workspace that holds this node.
   */
  public IHWorkspace getWorkspace();
}
