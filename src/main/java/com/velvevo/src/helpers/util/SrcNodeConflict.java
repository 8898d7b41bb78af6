package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;

/**
 * Markers of the nodes that can not be given, such as a node outside of the scope of a wrapper.
 */
public class SrcNodeConflict extends SrcNodeNull {

  /**
   * One shared instance, so callers test for it with ==; it acts as a node without content.
   */
  public static final ISrcNode URI_OUT_OF_SCOPE = new SrcNodeConflict();
}
