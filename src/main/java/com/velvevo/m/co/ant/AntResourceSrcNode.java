package com.velvevo.m.co.ant;

import org.apache.tools.ant.types.resources.FileResource;

import com.velvevo.src.ISrcNode;

/**
 * Ant type "srcNode": a file resource of Ant seen as a source node, e.g. the source of a
 * transform.
 */
public class AntResourceSrcNode extends FileResource implements ISrcNode {

  @Override
  public String getSrcUri() {
    return getFile().toURI().toString();
  }
}
