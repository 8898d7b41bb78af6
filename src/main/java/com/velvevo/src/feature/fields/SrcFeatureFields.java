package com.velvevo.src.feature.fields;

import com.velvevo.src.ISrcNode;

/**
 * The fields of source nodes, by key.
 */
public class SrcFeatureFields {

  public static final String DATAKEY_LASTMODIF = "lastModif";

  /** The stamp of the content, for the sources that keep one. */
  public static final String DATAKEY_CONTENTSTAMP = "contentStamp";

  /**
   * @return the value of the field, null when the node has none: here the nodes have only their
   *         last modification.
   */
  public static Object getField(ISrcNode pNode, String pKey) {
    // The last modification is boxed as a Long and may be -1; any other key, contentStamp
    // included, gives null.
    return DATAKEY_LASTMODIF.equals(pKey) ? pNode.getLastModif() : null;
  }
}
