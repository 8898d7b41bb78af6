/*
 * Unchecked exception of the program, built from a message, a cause or both.
 */
package eu.velvevo.commons.util.lang;

/**
 * The unchecked exception of the program.
 */
public class ScException extends RuntimeException {

  public ScException(String pMessage) {
    super(pMessage);
  }

  public ScException(Throwable pCause) {
    super(pCause);
  }

  public ScException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
