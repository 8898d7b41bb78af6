/*
 * Collects writes in an 8192-byte array, with fCount as its fill level, and passes them to the
 * wrapped stream in blocks.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream for one thread: unlike java.io.BufferedOutputStream, it takes no lock.
 */
public class BufferedOutputStream extends OutputStream {

  protected OutputStream fOut;

  protected final byte[] fBuf = new byte[8192];

  protected int fCount;

  public BufferedOutputStream(OutputStream pOut) {
    fOut = pOut;
  }

  @Override
  public void write(int pByte) throws IOException {
    if (fCount == fBuf.length) xFlushBuffer();
    fBuf[fCount++] = (byte) pByte;
  }

  @Override
  public void write(byte[] pBytes, int pOffset, int pLength) throws IOException {
    // A block at least as long as the buffer skips it: pending bytes go out first to keep the
    // order, then the block is written directly.
    if (pLength >= fBuf.length) {
      xFlushBuffer();
      fOut.write(pBytes, pOffset, pLength);
      return;
    }
    // When the bytes do not fit, the buffer is emptied first; e.g. with 8000 bytes held, a
    // 500-byte write flushes them and then copies.
    if (pLength > fBuf.length - fCount) xFlushBuffer();
    System.arraycopy(pBytes, pOffset, fBuf, fCount, pLength);
    fCount += pLength;
  }

  @Override
  public void flush() throws IOException {
    xFlushBuffer();
    fOut.flush();
  }

  @Override
  public void close() throws IOException {
    // try-with-resources closes the wrapped stream even when the last flush throws.
    try (OutputStream vOut = fOut) {
      xFlushBuffer();
    }
  }

  protected void xFlushBuffer() throws IOException {
    if (fCount > 0) {
      fOut.write(fBuf, 0, fCount);
      fCount = 0;
    }
  }
}
