package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.item.IWspSrc;

/**
 * The URIs of the nodes of a workspace.
 */
public class WspSrcUtil {

  /**
   * @return item when the last segment of the URI has an extension, else space.
   */
  public static IWspSrc.WspNodeType getWspNodeType(String pUri) {
    // Only dots after the last '/' count: "/a.b/c" gives space, "/a/b.c" item; a dot at index 0
    // does not count.
    return pUri.indexOf('.', pUri.lastIndexOf('/') + 1) > 0 ? IWspSrc.WspNodeType.item : IWspSrc.WspNodeType.space;
  }
}
