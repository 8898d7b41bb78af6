package eu.velvevo.core.webdav;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.service.srcdav.SvcSrcDavDialog;

/**
 * Reads a WebDAV request into a SvcSrcDavDialog: the method is the action, the residual path the
 * resource; the headers Depth, Destination (its path after the service's) and Overwrite, and the
 * body of a PUT, are the params.
 */
public class WebdavParamsReader extends ReaderParamsBase {

  /**
   * Also the value of any Depth header other than "0" or "1".
   */
  public static final int DEPTH_INFINITY = -1;

  @Override
  public boolean isInitFromServletFullyHandled() {
    return true;
  }

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    // Throws ClassCastException unless the service's dialog is a SvcSrcDavDialog.
    SvcSrcDavDialog vDialog = (SvcSrcDavDialog) pDialog;
    String vMethod = pRequest.getMethod();
    vDialog.setCdAction(vMethod);
    vDialog.setParamPathRes(pResidualPath);
    vDialog.setParamDepth(getDepth(pRequest.getHeader("Depth"), vMethod));
    String vDest = pRequest.getHeader("Destination");
    if (vDest != null) {
      String vPath = URI.create(vDest).getPath();
      String vBase = pRequest.getContextPath() + pRequest.getServletPath();
      // A path outside this servlet is kept whole.
      vDialog.setParamPathDest(vPath.startsWith(vBase) ? vPath.substring(vBase.length()) : vPath);
    }
    if (vMethod.equals("PUT")) {
      vDialog.setParamOverwrite(getOverwriteForPut(pRequest.getHeader("Overwrite")));
      // Only a PUT hands its body to the dialog, unread.
      vDialog.setParamContent(pRequest.getInputStream());
    } else {
      vDialog.setParamOverwrite(getOverwrite(pRequest.getHeader("Overwrite")));
    }
  }

  /**
   * @return 0, 1 or DEPTH_INFINITY ("infinity"); without a depth, DEPTH_INFINITY for PROPFIND (RFC
   *         4918), else 0.
   */
  public int getDepth(String pDepth, String pCdAction) {
    // "1" gives 1, "infinity" or "2" gives DEPTH_INFINITY, and no header on a GET gives 0.
    if (pDepth == null) return "PROPFIND".equals(pCdAction) ? DEPTH_INFINITY : 0;
    return pDepth.equals("0") ? 0 : pDepth.equals("1") ? 1 : DEPTH_INFINITY;
  }

  /**
   * @return false only for "F".
   */
  public boolean getOverwrite(String pOverwrite) {
    // Null or any other value gives true; the case is ignored, so "f" gives false too.
    return !"F".equalsIgnoreCase(pOverwrite);
  }

  /**
   * A PUT replaces an existing file unless told "F", as the other methods.
   */
  public boolean getOverwriteForPut(String pOverwrite) {
    return getOverwrite(pOverwrite);
  }

  public boolean isMultipartRequest(HttpServletRequest pRequest) {
    return pRequest.getContentType() != null && pRequest.getContentType().startsWith("multipart/");
  }
}
