package eu.velvevo.commons.util.lang;

/**
 * Carries a checked exception through code that can only throw unchecked ones.
 */
public class TunneledException extends ScException {

  public static RuntimeException wrap(Throwable pException) {
    // Unchecked exceptions are returned unwrapped; errors are thrown from here, never returned.
    // Callers write throw wrap(e).
    if (pException instanceof RuntimeException) return (RuntimeException) pException;
    if (pException instanceof Error) throw (Error) pException;
    return new TunneledException(pException);
  }

  protected TunneledException(Throwable pCause) {
    super(pCause);
  }
}
