package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;

/**
 * The ids of source nodes. The nodes here have none: the ref URI of a node is its URI.
 */
public class SrcFeatureIds {

  /**
   * @return true when the ref URI is an id, never here.
   */
  public static boolean isSrcId(String pRefUri) {
    return false;
  }

  /**
   * @return the node of the ref URI below the root.
   */
  public static ISrcNode findNodeByRefUri(ISrcNode pRoot, String pRefUri) {
    // With no ids, a ref URI is a plain URI, resolved as any other.
    return pRoot.findNodeByUri(pRefUri);
  }

  /**
   * @return the id of the node, null when it has none.
   */
  public static String getSrcId(ISrcNode pNode) {
    return null;
  }

  public static String getRefUri(ISrcNode pNode) {
    // The node's own URI, so findNodeByRefUri on its root finds it back.
    return pNode.getSrcUri();
  }
}
