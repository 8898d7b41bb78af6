package com.velvevo.src.feature.streams;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IBlob;

/**
 * The content of a source node as bytes.
 */
public class SrcFeatureStreams {

  /**
   * @return the content of the node, read from the node each time a stream is asked.
   */
  public static IBlob wrapSrcAsBlob(ISrcNode pNode) {
    // A new unbuffered stream per call, so over a SrcNodeOneShot the blob can be read once.
    return () -> pNode.newInputStream(false);
  }
}
