/*
 * Lazily builds two in-memory source spaces from classpath resources and caches each one in a
 * static field, so later calls return the same instance. Each synchronized getter reads every
 * listed resource into a pooled 64 KB buffer. It copies the bytes read into a blob node,
 * registered as an overwrite under the resource's URI, and then locks the space against new
 * overlays.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.InputStream;

public class SsNative {

  /**
   * Each entry is both the resource name under "ssofss" and the URI its content is registered
   * under.
   */
  protected static final String[]      SSOFSS                = { "/doss.ss.xml", "/extPoints.ss.xml", "/res.ss.xml", "/root.ss.xml", "/svc.ss.xml", "/perms.ss.xml"};
  protected static final String[]      SS4UNKNOWNWSPTYPE     = { "/services.svc.xml", "/unknown.ss.xml"};

  protected static ISrcNode            sSsOfSs;
  protected static ISrcServer          sSs4UnknownWspType;
  
  public static synchronized ISrcNode getSsOfSs() {
    if(sSsOfSs == null){
      SrcServerMultiSources vSpace = new SrcServerMultiSources();
      byte[] vBuf = PoolBuffers.popBytes64k();
      for (String vUri : SSOFSS) {
        try (InputStream vIn = SsNative.class.getResourceAsStream("ssofss"+vUri)) {
          int vLen = 0;
          while(true) {
            // vLen is both the write offset into the buffer and the total byte count, and the loop
            // ends when read returns -1.
            int vRead = vIn.read(vBuf, vLen, vBuf.length-vLen);
            if(vRead < 0) {
              break;
            }
            vLen += vRead;
          }
          byte[] vBytes = new byte[vLen];
          // Only the vLen bytes read are copied, so the pooled buffer can be freed and reused
          // after the loop.
          System.arraycopy(vBuf, 0, vBytes, 0, vLen);
          vSpace.addOverwrite(vUri, new SrcNodeFromBlob("", new BlobBytes(vBytes)));
          
        } catch (Exception e) {
          // Any read failure is rethrown unchecked, and the cache field stays null.
          throw TunneledException.wrap(e);
        }
      }
      PoolBuffers.freeBytes(vBuf);
      vSpace.setOverlaysLocked(true);
      sSsOfSs = new SrcNodeFrontEnd(vSpace, "");
    }
    return sSsOfSs;
  }

  public static synchronized ISrcServer getSs4UnknownWspType() {
    if(sSs4UnknownWspType == null){
      SrcServerMultiSources vSpace = new SrcServerMultiSources();
      byte[] vBuf = PoolBuffers.popBytes64k();
      for (String vUri : SS4UNKNOWNWSPTYPE) {
        try (InputStream vIn = SsNative.class.getResourceAsStream("ss4unknownwsp"+vUri)) {
          int vLen = 0;
          while(true) {
            int vRead = vIn.read(vBuf, vLen, vBuf.length-vLen);
            if(vRead < 0) {
              break;
            }
            vLen += vRead;
          }
          byte[] vBytes = new byte[vLen];
          System.arraycopy(vBuf, 0, vBytes, 0, vLen);
          vSpace.addOverwrite(vUri, new SrcNodeFromBlob("", new BlobBytes(vBytes)));
          
        } catch (Exception e) {
          throw TunneledException.wrap(e);
        }
      }
      PoolBuffers.freeBytes(vBuf);
      vSpace.setOverlaysLocked(true);
      // The multi-source itself is returned as a server, while getSsOfSs wraps its space in a
      // front-end node.
      sSs4UnknownWspType = vSpace;
    }
    return sSs4UnknownWspType;
  }
}
