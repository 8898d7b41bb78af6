package com.velvevo.src;

import java.io.InputStream;

/**
 * A node of a source: a file, a resource, a remote content.
 */
public interface ISrcNode {

  public String getSrcUri();

  /**
   * @return -1 when the node has no content, 1 for a file, 2 for a folder.
   */
  public int getContentStatus();

  /**
   * @param pBuffered true for a buffered stream, which supports mark and reset.
   */
  public InputStream newInputStream(boolean pBuffered) throws Exception;
}
