package com.velvevo.src;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import com.velvevo.src.aspect.ISrcAspectDef;

import eu.velvevo.commons.log.LogMgr;

/**
 * A node of a source: a file, a resource, a remote content. The nodes of a source system have a
 * URI in that system ("" for its root, "/a/b" below) and answer the other members; a node outside
 * of any system keeps their defaults.
 */
public interface ISrcNode {

  /** Permissions that apply on a node. */
  public static final String PERM_APPLY_ON = "node";

  /**
   * In a source system the URI below its root; other nodes may give another form, such as a
   * "file:" URI, or null.
   */
  public String getSrcUri();

  /**
   * @return -1 when the node has no content, 1 for a file, 2 for a folder.
   */
  public int getContentStatus();

  /**
   * @param pBuffered true for a buffered stream, which supports mark and reset.
   */
  public InputStream newInputStream(boolean pBuffered) throws Exception;

  /**
   * Writes the content of a file node, its folders created if needed.
   */
  public default OutputStream newOutputStream(boolean pBuffered) throws Exception {
    // The write members throw by default, so read-only nodes need not override them.
    throw LogMgr.newException("Node '%s' can not be written.", getSrcUri());
  }

  /**
   * @return the time of the last modification (ms since 1970), -1 when unknown.
   */
  public default long getLastModif() {
    // -1 stands for unknown, never a real time; callers must test for it.
    return -1;
  }

  /**
   * @return the length of a file node, -1 when unknown.
   */
  public default long getContentLength() {
    return -1;
  }

  /**
   * Makes this node a folder; its parent must be one.
   */
  public default void createFolder() throws Exception {
    throw LogMgr.newException("Node '%s' can not be written.", getSrcUri());
  }

  /**
   * Deletes the node, with its children.
   */
  public default void deleteNode() throws Exception {
    throw LogMgr.newException("Node '%s' can not be written.", getSrcUri());
  }

  /**
   * @return the aspect of that definition, null when the node has none.
   */
  public default Object getAspect(ISrcAspectDef pDefinition) {
    // Aspect definitions are compared by identity, so callers pass the shared constants.
    return null;
  }

  /**
   * Adds the children of a folder node to the list, in the order of their names.
   */
  public default void listChildrenNodes(List<ISrcNode> pList) {
  }

  /**
   * @return the node of that URI in the source system of this node, a node without content when
   *         nothing is there.
   */
  public default ISrcNode findNodeByUri(String pUri) {
    // A node outside any system has no tree to search and gives null.
    return null;
  }
}
