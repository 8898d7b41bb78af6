/*
 * Stands for a missing node: no URI, content status -1, and an empty stream, not an error, when
 * read.
 */
package com.velvevo.src.helpers.util;

import java.io.InputStream;

import com.velvevo.src.ISrcNode;

/**
 * A node without content.
 */
public class SrcNodeNull implements ISrcNode {

  @Override
  public String getSrcUri() {
    return null;
  }

  @Override
  public int getContentStatus() {
    return -1;
  }

  @Override
  public InputStream newInputStream(boolean pBuffered) {
    return InputStream.nullInputStream();
  }
}
