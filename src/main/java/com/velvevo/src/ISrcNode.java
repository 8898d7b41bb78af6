package com.velvevo.src;

/**
 * A node of a source: a file, a resource, a remote content.
 */
public interface ISrcNode {

  public String getSrcUri();
}
