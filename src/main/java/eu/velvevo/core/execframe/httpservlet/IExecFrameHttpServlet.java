package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.core.execframe.IExecFrame;

/**
 * An exec frame of HTTP servlets.
 */
public interface IExecFrameHttpServlet extends IExecFrame {

  /**
   * A maintenance: users without fPerm get fReturnHttpCode and fMsg.
   */
  public static class HttpMaintenanceMode {
    /**
     * Users who hold this permission pass through while the maintenance lasts.
     */
    public IPermission fPerm;
    /**
     * The status sent, together with fMsg, to users without fPerm.
     */
    public int fReturnHttpCode;
    public LangUtils.Label fMsg;
  }

  /**
   * @return the auth connector, or null when requests are anonymous.
   */
  public IAuthConnector getAuthConnector();

  /**
   * ExecFrameHttpServlet builds one HttpRequestConnector per frame and never replaces it.
   */
  public IHttpRequestConnector getHttpRequestConnector();

  /**
   * @return the maintenance under way, or null.
   */
  public HttpMaintenanceMode getMaintenanceMode();

  public void setMaintenanceMode(HttpMaintenanceMode pMaintenanceMode);
}
