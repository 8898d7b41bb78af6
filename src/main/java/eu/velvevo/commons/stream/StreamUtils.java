package eu.velvevo.commons.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class StreamUtils {

  /**
   * Copies the input to the output, then closes the input (not the output).
   */
  public static void write(InputStream pIn, OutputStream pOut) throws IOException {
    // try-with-resources closes the input even when the copy fails.
    try (InputStream vIn = pIn) {
      vIn.transferTo(pOut);
    }
  }

  public static String buildString(Reader pReader) throws IOException {
    // The reader is left open for the caller.
    return buildString(pReader, 0);
  }

  /**
   * Reads the reader to its end (it is not closed).
   * @param pSizeHint the expected length, 0 when unknown.
   */
  public static String buildString(Reader pReader, int pSizeHint) throws IOException {
    // The hint only sizes the first buffer; the text may be longer.
    StringBuilder vBuf = new StringBuilder(pSizeHint > 0 ? pSizeHint : 1024);
    char[] vChars = new char[4096];
    int vRead;
    while ((vRead = pReader.read(vChars)) >= 0) vBuf.append(vChars, 0, vRead);
    return vBuf.toString();
  }
}
