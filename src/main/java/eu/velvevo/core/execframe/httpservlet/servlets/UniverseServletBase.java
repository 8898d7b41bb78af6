package eu.velvevo.core.execframe.httpservlet.servlets;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.universe.IUniverse;

import java.io.Writer;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for servlets tied to a universe and, optionally, an execframe. Both are resolved at init
 * from parameters, or injected beforehand with setUniverse.
 */
public abstract class UniverseServletBase extends ServletBase {

  /**
   * Paramètre d'init donnant le code d'univers (cherché aussi dans les paramètres du contexte de servlet).
   */
  public final static String INITPARAM_KEY_UniverseCode = "UniverseCode";
  /**
   * Paramètre d'init donnant le code de l'execframe. S'il est absent, aucune execframe n'est recherchée.
   */
  public final static String INITPARAM_KEY_ExecFrameCode = "ExecFrameCode";
  // Le code d'univers défini dans le web.xml
  private String fUniverseCode;
  // Le code de l'EF définit dans le web.xml
  private String fExecFrameCode;
  protected IUniverse fUniverse;
  protected IExecFrameHttpServlet fExecFrame;

  /** Injection alternative de l'univers et de l'execframe */
  public UniverseServletBase setUniverse(IUniverse pUniverse, IExecFrameHttpServlet pExecFrame) {
    fUniverse = pUniverse;
    fExecFrame = pExecFrame;
    return this;
  }

  /**
   * Authenticates the request and sets the thread user. A null return tells the caller to stop,
   * because the maintenance response has already been written and the session closed.
   * pBuildFailedResp is passed through to the auth connector.
   */
  protected IUser xOpenAuthSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResp) throws Exception {
    IAuthConnector vAuthConnector = pExecFrame.getAuthConnector();
    IUser vUser;
    if (vAuthConnector == null) {
      // Sans auth connector, c'est UserMgr qui dit si la connexion anonyme est autorisée ou non
      vUser = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
      if (vUser == null) {
        throw new ScException("No AuthConnector declared in execFrame '" + pExecFrame.getCode() + "' and UserMgr do not allowed anonymous account in universe '"
          + pExecFrame.getUniverse().getUniverseCode() + "'.");
      }
    } else {
      vUser = vAuthConnector.openAuthenticatedSession(pRequest, pResponse, pExecFrame, pBuildFailedResp);
    }
    // Set before the maintenance check, because hasPermission is called there without passing the
    // user.
    ThreadUser.setUser(vUser);

    // Est-ce une maintenance est en cours ?
    IExecFrameHttpServlet.HttpMaintenanceMode vMaintenance = pExecFrame.getMaintenanceMode();
    // During maintenance, users lacking the permission get the configured status and a body like
    // {"maintenanceMsg": "..."}.
    if (vMaintenance != null && !pExecFrame.getUniverse().hasPermission(vMaintenance.fPerm)) {
      // L'utilisateur n'a pas la permission requise, on sort avec code et message d'erreurs renseignés
      pResponse.setStatus(vMaintenance.fReturnHttpCode);
      pResponse.setContentType("application/json; charset=UTF-8");
      // try-with-resources closes the writer, which ends the body.
      try (Writer vW = SenderHttpResponseBase.getWriterUTF8(pResponse)) {
        new JsonSerializer(vW).startObject().key("maintenanceMsg").val(vMaintenance.fMsg).endObject();
      }
      // The caller gets no user to close the session with, so it is closed here.
      if (vUser != null) {
        xCloseAuthSession(vUser, pRequest, pResponse, pExecFrame);
      }
      return null;
    }
    return vUser;
  }

  /**
   * The thread user is cleared even when the connector's close throws.
   */
  protected void xCloseAuthSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    try {
      IAuthConnector vAuthConnector = pExecFrame.getAuthConnector();
      if (vAuthConnector != null) {
        vAuthConnector.closeAuthenticatedSession(pUser, pRequest, pResponse, pExecFrame);
      }
    } finally {
      ThreadUser.setUser(null);
    }
  }

  /**
   * A null code returns the first registered universe. A missing "ScUniverses" attribute, an empty
   * list or an unknown code throws.
   */
  protected IUniverse xLookForUniverse(String pUniverseCode) throws Exception {
    @SuppressWarnings("unchecked")
    List<IUniverse> vList = (List<IUniverse>) fConfig.getServletContext().getAttribute("ScUniverses");
    if (vList != null) {
      if (pUniverseCode == null && vList.size() > 0) {// Demande du 1er si non précisé
        return vList.get(0);
      }
      for (IUniverse vUniverse : vList) {
        if (vUniverse.getUniverseCode().equals(pUniverseCode)) {
          return vUniverse;
        }
      }
    }
    throw LogMgr.newException("Universe '%s' not found.", pUniverseCode);
  }

  protected IExecFrameHttpServlet xLookForExecFrame(IUniverse pUniverse) throws Exception {
    // Without the ExecFrameCode init parameter, fExecFrame is left null.
    if (fExecFrameCode == null) {
      return null;
    }
    IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet) pUniverse.getExecFrame(fExecFrameCode);
    if (vExecFrame == null) {
      throw LogMgr.newException("ExecFrame '%s' not found in '%s' universe.", fExecFrameCode, pUniverse.getUniverseCode());
    }
    return vExecFrame;
  }

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    // Lookup is skipped only when both were injected. Injecting just one still runs the lookup,
    // which overwrites it.
    if (fUniverse != null && fExecFrame != null) {
      return;
    }
    fUniverseCode = pConfig.getInitParameter(INITPARAM_KEY_UniverseCode);
    if (fUniverseCode == null) {
      // Falls back to the servlet context parameter of the same name.
      fUniverseCode = pConfig.getServletContext().getInitParameter(INITPARAM_KEY_UniverseCode);
    }
    fExecFrameCode = pConfig.getInitParameter(INITPARAM_KEY_ExecFrameCode);
    try {
      fUniverse = xLookForUniverse(fUniverseCode);
      fExecFrame = xLookForExecFrame(fUniverse);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init servlet failed : " + pConfig.getServletName());
    }
  }
}
