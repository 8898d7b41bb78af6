package eu.velvevo.core.webdav;

/**
 * Answers an error status without body.
 */
public class HttpRespError extends HttpRespSimpleStatus {

  /**
   * Adds nothing to HttpRespSimpleStatus: pStatus is sent as it is.
   */
  public HttpRespError(int pStatus) {
    super(pStatus);
  }
}
