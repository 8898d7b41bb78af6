/*
 * Keeps everything written in one StringBuilder and exposes it as a CharSequence, so the text can
 * be read while it is still being written.
 */
package eu.velvevo.commons.stream.chars;

import java.io.Writer;

/**
 * A clob written as a Writer.
 */
public class WriterClob extends Writer implements IClob {

  protected final StringBuilder fBuf = new StringBuilder();

  @Override
  public void write(char[] pBuf, int pOff, int pLen) {
    fBuf.append(pBuf, pOff, pLen);
  }

  @Override
  public Writer append(CharSequence pCs) {
    fBuf.append(pCs);
    return this;
  }

  /**
   * Nothing is held outside fBuf, so flush and close do nothing and the clob stays writable after
   * close.
   */
  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }

  @Override
  public int length() {
    return fBuf.length();
  }

  @Override
  public char charAt(int pIndex) {
    return fBuf.charAt(pIndex);
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    return fBuf.subSequence(pStart, pEnd);
  }

  @Override
  public String toString() {
    return fBuf.toString();
  }
}
