package com.velvevo.src.feature.alternateurl;

import java.io.File;
import java.net.URI;

import com.velvevo.src.ISrcNode;

/**
 * The other addresses of a source node.
 */
public class SrcFeatureAlternateUrl {

  /**
   * @return the path of the file of a node whose URI is a "file:" URI.
   */
  public static String getFilePath(ISrcNode pNode) {
    return new File(URI.create(pNode.getSrcUri())).getPath();
  }
}
