package eu.velvevo.core.dialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the params of a dialog from an HTTP request.
 */
public abstract class ReaderParamsBase {

  public abstract void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception;

  /**
   * @return true when this reader reads all params, "cdaction" and "param" included.
   */
  public boolean isInitFromServletFullyHandled() {
    // By default this reader does not read everything: "cdaction" and "param" are left to be read
    // otherwise.
    return false;
  }
}
