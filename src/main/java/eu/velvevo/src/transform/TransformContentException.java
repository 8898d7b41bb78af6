package eu.velvevo.src.transform;

/**
 * The content given to a transform cannot be transformed.
 */
public class TransformContentException extends Exception {

  /**
   * Checked; it passes through transform, which declares Exception.
   */
  public TransformContentException(String pMessage) {
    super(pMessage);
  }
}
