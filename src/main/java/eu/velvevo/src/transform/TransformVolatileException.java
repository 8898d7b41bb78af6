package eu.velvevo.src.transform;

/**
 * A content cannot be had now (missing, refused, unreachable); it may be later.
 */
public class TransformVolatileException extends Exception {

  /**
   * The failure is tied to the moment, not to the content; see TransformContentException.
   */
  public TransformVolatileException(String pMessage) {
    super(pMessage);
  }
}
