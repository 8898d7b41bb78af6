package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;

/**
 * Bytes that can be read, as many times as needed.
 */
public interface IBlob {

  /**
   * Each call starts a new read of the same bytes.
   */
  public InputStream newInputStream() throws Exception;
}
