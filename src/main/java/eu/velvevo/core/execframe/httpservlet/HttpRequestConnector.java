/*
 * Turns each HTTP request into one run of a new service dialog. handleRequest builds a Context
 * holding this exec frame and the user. It takes the dialog's action and param from the request
 * parameters, unless the dialog's params reader reads the whole request itself. It then lets that
 * reader fill the dialog, executes it, and hands the resulting dialog to the sender that its
 * result gives for this exec frame. handleOptions reuses handleRequest for services whose dialogs
 * read WebDAV, and handleCors returns the user unchanged.
 */
package eu.velvevo.core.execframe.httpservlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.WebdavParamsReader;

/**
 * Runs a dialog of the service for each request: "cdaction" and "param" from the request, then
 * the dialog's params reader, the execution, and the sender of its result.
 */
public class HttpRequestConnector implements IHttpRequestConnector {

  protected final IExecFrameHttpServlet fExecFrame;

  public HttpRequestConnector(IExecFrameHttpServlet pExecFrame) {
    fExecFrame = pExecFrame;
  }

  /**
   * A service whose dialogs read WebDAV requests answers OPTIONS with a dialog.
   */
  @Override
  public void handleOptions(HttpServletRequest pRequest, HttpServletResponse pResponse, IUser pUser, IService pService, String pPath) throws Exception {
    // This dialog only shows which params reader the service uses; handleRequest creates its own
    // dialog, so nothing set here is carried over.
    ISvcDialog vDialog = pService.newDialog();
    if (vDialog != null && vDialog.getParamsInitializer(fExecFrame, null) instanceof WebdavParamsReader) {
      handleRequest(pService, pUser, pRequest, pPath, pResponse);
      return;
    }
    // Any other service answers OPTIONS itself with the allowed methods, and no dialog runs.
    pResponse.setHeader("Allow", "GET, POST, OPTIONS");
    pResponse.setStatus(HttpServletResponse.SC_OK);
  }

  @Override
  public IUser handleCors(HttpServletRequest pRequest, IUser pUser, HttpServletResponse pResponse, IService pService, String pPath) throws Exception {
    return pUser;
  }

  @Override
  public void handleRequest(IService pService, IUser pUser, HttpServletRequest pRequest, String pPath, HttpServletResponse pResponse) throws Exception {
    ISvcDialog vDialog = pService.newDialog();
    Context vContext = new Context();
    vContext.setContextExecFrame(fExecFrame);
    vContext.setContextUser(pUser);
    vDialog.setContext(vContext);
    Object vReader = vDialog.getParamsInitializer(fExecFrame, null);
    ReaderParamsBase vParamsReader = vReader instanceof ReaderParamsBase ? (ReaderParamsBase) vReader : null;
    // The request parameters are used when there is no ReaderParamsBase, or when the reader does
    // not fully handle the request. An empty cdaction keeps the dialog's own action, and an empty
    // param is still set.
    if (vParamsReader == null || !vParamsReader.isInitFromServletFullyHandled()) {
      String vCdAction = pRequest.getParameter(SvcDialogBase.PARAM_cdAction);
      if (vCdAction != null && vCdAction.length() > 0) vDialog.setCdAction(vCdAction);
      String vParam = pRequest.getParameter(SvcDialogBase.PARAM_param);
      if (vParam != null) vDialog.setParam(vParam);
    }
    // The reader runs after cdaction and param are set, so anything it sets on the dialog comes
    // last.
    if (vParamsReader != null) vParamsReader.initDialogFromServlet(vDialog, pRequest, pPath);
    IDialog vResultDialog = vDialog.executeDialog();
    ((SenderHttpResponseBase) vResultDialog.getDialogResult(fExecFrame, null)).sendDialogResult(vResultDialog, pRequest, pResponse);
  }
}
