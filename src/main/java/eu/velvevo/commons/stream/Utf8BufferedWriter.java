package eu.velvevo.commons.stream;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * A buffered writer of UTF-8 to a byte stream; closing it closes the stream.
 */
public class Utf8BufferedWriter extends BufferedWriter {

  public Utf8BufferedWriter(OutputStream pOut) {
    // Always UTF-8, whatever the platform default charset.
    super(new OutputStreamWriter(pOut, StandardCharsets.UTF_8));
  }
}
