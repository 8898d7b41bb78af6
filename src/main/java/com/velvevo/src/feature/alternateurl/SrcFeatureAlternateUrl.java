package com.velvevo.src.feature.alternateurl;

import java.io.File;
import java.net.URI;

import com.velvevo.src.ISrcNode;

/**
 * Other addresses of a node.
 */
public class SrcFeatureAlternateUrl {

  /**
   * @return the path of the file of the node, when its URI is a "file:" one, else null.
   */
  public static String getFilePath(ISrcNode pNode) {
    String vUri = pNode.getSrcUri();
    if (vUri == null || !vUri.startsWith("file:")) return null;
    // File(URI) takes only absolute, hierarchical file URIs without authority or query; others
    // throw IllegalArgumentException.
    return new File(URI.create(vUri)).getPath();
  }
}
