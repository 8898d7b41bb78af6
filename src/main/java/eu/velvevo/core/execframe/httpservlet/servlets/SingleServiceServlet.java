/*
 * Serves every HTTP request mapped to this servlet with one service, through the execframe's HTTP
 * request connector. The base init resolves the universe and execframe, then the service comes
 * from setService or from the "SvcCode" init parameter. Each request runs inside a universe thread
 * session. Non-OPTIONS requests are authenticated, then pass through CORS handling and request
 * handling, while OPTIONS requests go straight to the connector. The auth session and the thread
 * session are closed in the finally block.
 */
package eu.velvevo.core.execframe.httpservlet.servlets;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.httpservlet.IHttpRequestConnector;
import eu.velvevo.core.service.IService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SingleServiceServlet extends UniverseServletBase {
  /**
   * Set either by setService before init or by the lookup in init; init skips the lookup when it
   * is already set.
   */
  protected IService fService;

  /** Injection alternative du service */
  public SingleServiceServlet setService(IService pSvc) {
    fService = pSvc;
    return this;
  }

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    // Every request goes through the execframe, so the optional ExecFrameCode is required here.
    if (fExecFrame == null) {
      throw new ScException("Servlet '" + pConfig.getServletName() + "' needs the init parameter '" + INITPARAM_KEY_ExecFrameCode + "'.");
    }
    // An injected service takes precedence, so the SvcCode init parameter is not read at all.
    if (fService != null) {
      return;
    }
    fService = fUniverse.getService(pConfig.getInitParameter("SvcCode"));
    if (fService == null) {
      throw new ScException("Svc '" + pConfig.getInitParameter("SvcCode") + "'not found.");
    }
  }

  @Override
  protected void service(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
    IUser vUser = null;
    // Paired with endThreadSession in finally, so the thread session is closed on every path,
    // including early returns and exceptions.
    fUniverse.startThreadSession();
    try {
      // Must run before any parameter or body is read, otherwise the request body would not be
      // decoded as UTF-8.
      pReq.setCharacterEncoding("UTF-8");
      // On tente d'identifier l'utilisateur s'il ne fait pas une requête de type OPTIONS
      boolean vIsOPTIONS = pReq.getMethod().equals("OPTIONS");
      if (!vIsOPTIONS) {
        // A null user means the maintenance response is already written and the session closed;
        // vUser stays null, so finally does not close it again.
        vUser = xOpenAuthSession(pReq, pResp, fExecFrame, true);
        if (vUser == null) {
          return;
        }
      }
      // On prend le reste du chemin dans l'URL
      String vPathInfo = pReq.getPathInfo();
      // Without extra path after the mapping, getPathInfo returns null, so connectors receive an
      // empty string instead.
      String vPath = vPathInfo != null ? vPathInfo : "";

      // Preflight requests are answered without authentication, so the connector gets a null user
      // here.
      if (vIsOPTIONS) {
        fExecFrame.getHttpRequestConnector().handleOptions(pReq, pResp, vUser, fService, vPath);
        return;
      }

      IHttpRequestConnector vConnector = fExecFrame.getHttpRequestConnector();
      if (vIsOPTIONS) {
        vConnector.handleOptions(pReq, pResp, vUser, fService, vPath);
        return;
      }

      // L'utilisateur peut être changé par le traitement CORS
      vUser = vConnector.handleCors(pReq, vUser, pResp, fService, vPath);

      // If CORS handling already wrote and committed the response, the request itself is not
      // processed.
      if (!pResp.isCommitted()) {
        // On traite la requête
        vConnector.handleRequest(fService, vUser, pReq, vPath, pResp);
      }

    } catch (Throwable e) {
      try {
        String vName = e.getClass().getSimpleName();
        // Des exceptions qui montre un probleme de communication avec le client
        if ((vName.equals("ClientAbortException") || vName.equals("EofException"))) {
          LogMgr.removeException(e);
        } else {
          LogMgr.publishException(e);
          // If the response is already committed, sendError throws, and the inner catch discards
          // that failure.
          pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      } catch (Exception ee) {
        LogMgr.removeException(ee);
      }
    } finally {
      // A failure while closing the auth session is logged but never skips endThreadSession.
      if (vUser != null) {
        try {
          xCloseAuthSession(vUser, pReq, pResp, fExecFrame);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      fUniverse.endThreadSession();
    }
  }
}
