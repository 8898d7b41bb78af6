/*
 * Answers an OPTIONS request with status 200, a DAV header and an Allow header listing METHODS,
 * with MOVE added when fMOVE is set.
 */
package eu.velvevo.core.webdav;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

/**
 * Answers OPTIONS: the methods allowed (Allow) and the DAV class 1. An instance may be shared:
 * change a duplicate.
 */
public class HttpRespOptions extends SenderHttpResponseBase {

  public static final String METHODS = "OPTIONS, GET, HEAD, PROPFIND, PUT, MKCOL, DELETE";

  protected boolean fMOVE;

  public boolean isMOVE() {
    return fMOVE;
  }

  public HttpRespOptions setMOVE(boolean pMOVE) {
    fMOVE = pMOVE;
    return this;
  }

  public HttpRespOptions duplicate() {
    return new HttpRespOptions().setMOVE(fMOVE);
  }

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // With fMOVE true the header reads "OPTIONS, GET, HEAD, PROPFIND, PUT, MKCOL, DELETE, MOVE".
    pResp.setHeader("Allow", fMOVE ? METHODS + ", MOVE" : METHODS);
    pResp.setHeader("DAV", "1");
    sendSimpleStatus(HttpServletResponse.SC_OK, pResp);
  }
}
