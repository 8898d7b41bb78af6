/*
 * Hands out an already open stream once, as a file node with status 1 and no URI; its length, date
 * and type are stored with it.
 */
package com.velvevo.src.helpers.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

import com.velvevo.src.ISrcNode;
import eu.velvevo.commons.log.LogMgr;

/**
 * A file node over a stream that can be read once.
 */
public class SrcNodeOneShot implements ISrcNode {

  protected InputStream fInputStream;

  protected long fContentLength;

  protected long fLastModif;

  protected String fContentType;

  public SrcNodeOneShot(InputStream pInputStream) {
    this(pInputStream, -1, -1, null);
  }

  /**
   * @param pContentLength -1 when unknown, as pLastModif.
   */
  public SrcNodeOneShot(InputStream pInputStream, long pContentLength, long pLastModif, String pContentType) {
    fInputStream = pInputStream;
    fContentLength = pContentLength;
    fLastModif = pLastModif;
    fContentType = pContentType;
  }

  @Override
  public String getSrcUri() {
    return null;
  }

  @Override
  public int getContentStatus() {
    return 1;
  }

  @Override
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    InputStream vIn = fInputStream;
    if (vIn == null) throw LogMgr.newException("The stream of this node has already been read.");
    // The field is cleared before returning, so a second call throws and the caller holds the only
    // reference.
    fInputStream = null;
    // A stream that already supports mark is given as it is, since wrapping it would add nothing.
    return pBuffered && !vIn.markSupported() ? new BufferedInputStream(vIn) : vIn;
  }
}
