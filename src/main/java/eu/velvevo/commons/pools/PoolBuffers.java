package eu.velvevo.commons.pools;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pools of reusable buffers.
 */
public class PoolBuffers {

  /**
   * Upper bound of each pool; buffers freed beyond it are left to the GC.
   */
  public static int sMaxPooledBuffers = 16;

  protected static final ConcurrentLinkedQueue<byte[]> sBytes64k = new ConcurrentLinkedQueue<byte[]>();

  protected static final ConcurrentLinkedQueue<StringBuilder> sStringBuilders = new ConcurrentLinkedQueue<StringBuilder>();

  public static StringBuilder popStringBuilder() {
    StringBuilder vBuf = sStringBuilders.poll();
    return vBuf != null ? vBuf : new StringBuilder(256);
  }

  /**
   * @return the text of the builder, which goes back to the pool.
   */
  public static String getStringAndFreeStringBuilder(StringBuilder pBuf) {
    String vStr = pBuf.toString();
    // Builders grown past 65536 chars are not pooled. The builder must not be used after this
    // call.
    if (pBuf.capacity() <= 65536 && sStringBuilders.size() < sMaxPooledBuffers) {
      pBuf.setLength(0);
      sStringBuilders.offer(pBuf);
    }
    return vStr;
  }

  public static byte[] popBytes64k() {
    byte[] vBuf = sBytes64k.poll();
    // Pooled arrays are not cleared, so a popped buffer may hold old bytes.
    return vBuf != null ? vBuf : new byte[65536];
  }

  /**
   * Only 64k arrays are pooled; others are left to the GC.
   */
  public static void freeBytes(byte[] pBuf) {
    if (pBuf != null && pBuf.length == 65536 && sBytes64k.size() < sMaxPooledBuffers) sBytes64k.offer(pBuf);
  }
}
