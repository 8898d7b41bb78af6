package eu.velvevo.core.webdav;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

/**
 * Answers a status without body. It holds no state of a request, so one can be shared.
 */
public class HttpRespSimpleStatus extends SenderHttpResponseBase {

  /**
   * Final and the only state, which is what lets one instance answer many requests.
   */
  protected final int fStatus;

  public HttpRespSimpleStatus(int pStatus) {
    fStatus = pStatus;
  }

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    sendSimpleStatus(fStatus, pResp);
  }
}
