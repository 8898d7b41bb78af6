package eu.velvevo.commons.pools;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pools of reusable buffers.
 */
public class PoolBuffers {

  public static int sMaxPooledBuffers = 16;

  protected static final ConcurrentLinkedQueue<byte[]> sBytes64k = new ConcurrentLinkedQueue<byte[]>();

  public static byte[] popBytes64k() {
    byte[] vBuf = sBytes64k.poll();
    return vBuf != null ? vBuf : new byte[65536];
  }

  /**
   * Only 64k arrays are pooled; others are left to the GC.
   */
  public static void freeBytes(byte[] pBuf) {
    if (pBuf != null && pBuf.length == 65536 && sBytes64k.size() < sMaxPooledBuffers) sBytes64k.offer(pBuf);
  }
}
