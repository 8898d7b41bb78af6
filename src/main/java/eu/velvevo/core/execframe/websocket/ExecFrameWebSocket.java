/*
 * Exposes a websocket endpoint in the servlet context and keeps track of connected client
 * endpoints. configureServletContext registers a placeholder servlet and a ServerEndpointConfig
 * whose configurator does three things. It creates an ScEndPoint bound to this execframe, filters
 * the handshake origin, and authenticates the handshake through the auth connector, storing the
 * account, clId and clLabel in the endpoint user properties. fClIdMap holds endpoints by clId and
 * is walked to close connections for maintenance or at the beforeStopServices universe event.
 * Settings are held through setters, and injectParams returns a loader bound to this execframe.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.websocket.CloseReason;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

/**
 * ExecFrame exposant un endpoint websocket dans le contexte de servlet.
 */
public class ExecFrameWebSocket extends ExecFrameBase implements IExecFrameWebSocket, IUnivEventListener {

  /** URL d'accès à l'univers */
  protected String fPublicRootUrl;
  /** chemin d'accès aux svc ex "/QDir" */
  protected String fPublicServicePath;
  /** Url pour le début de la connexion (ex "/WsIn") */
  protected String fServletMapping;
  /**
   * Exact origins, lower-cased by addOrigin; stays null until one is added, and when both filters
   * are null any origin is accepted.
   */
  protected Set<String> fFilterOrigin;
  /**
   * Regular expressions tested against the raw origin as received, so unlike the exact set, letter
   * case matters here.
   */
  protected List<Pattern> fFilterOrigins;
  /** L'auth connector de la ss */
  protected IAuthConnectorWebSocket fAuthConnector;
  /** Les json msg handlers */
  protected Map<String, IWsJsonMsgHandler> fJsonMsgHandler = new HashMap<>();
  /** Listener des différents events sur la execframe */
  protected SecuredBag<IWsSessionListener> fSessionLstn = new SecuredBag<>();
  /** clId=>EndPoint WsIn */
  protected ConcurrentHashMap<String, ScEndPoint> fClIdMap = new ConcurrentHashMap<>();

  /** Surcharge du configurateur gerenant l'authentification du client websocket */
  protected class EndpointConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public <T> T getEndpointInstance(Class<T> pEndpointClass) throws InstantiationException {
      // Every connection gets a new ScEndPoint holding this execframe, instead of the container
      // building the registered ScEndPoint class itself.
      return (T) new ScEndPoint(ExecFrameWebSocket.this);
    }

    @Override
    public boolean checkOrigin(String pOrigin) {
      if (fFilterOrigin == null && fFilterOrigins == null) {
        return true;// Pas de restriction d'origine spécifique
      } else if (fFilterOrigin != null && fFilterOrigin.contains(pOrigin.toLowerCase(Locale.US))) {
        return true;// Une origine filtre nous correspond
      } else if (fFilterOrigins != null && matchFilterOrigins(pOrigin)) {
        return true;// Une origine filtre nous correspond
      } else {
        return false;
      }
    }

    protected boolean matchFilterOrigins(String pOrigin) {
      for (Pattern vFilter : fFilterOrigins) {
        // matches() requires the pattern to cover the whole origin, not just a part of it.
        if (vFilter.matcher(pOrigin).matches()) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void modifyHandshake(ServerEndpointConfig pSec, HandshakeRequest pRequest, HandshakeResponse pResponse) {
      // Without an auth connector no user properties are recorded at handshake.
      if (fAuthConnector != null) {
        // The authentication call runs inside a universe thread session, closed in finally even if
        // tryWsAuthenticate throws.
        getUniverse().startThreadSession();
        try {
          IUser vUser = fAuthConnector.tryWsAuthenticate(pSec, pRequest, ExecFrameWebSocket.this);
          if (vUser != null) {
            // The account is kept in the endpoint user properties, where a connector's
            // openWsAuthSession reads it back later; a failed authentication stores nothing.
            pSec.getUserProperties().put(IUser.PROP_account, vUser.getAccount());
            // On renseigne le clId si présenté dans les paramètres de la requête

            String vClId = getFirstParam(pRequest, "clId");
            // clId and clLabel are recorded only for an authenticated handshake, using the first
            // value when the parameter is repeated.
            if (vClId != null) {
              pSec.getUserProperties().put("clId", vClId);
            }
            // On renseigne le label du cl si présenté
            String vClLabel = getFirstParam(pRequest, "clLabel");
            if (vClLabel != null) {
              pSec.getUserProperties().put("clLabel", vClLabel);
            }
          }

        } finally {
          getUniverse().endThreadSession();
        }
      }
    }

    protected String getFirstParam(HandshakeRequest pRequest, String pKey) {
      List<String> vPs = pRequest.getParameterMap().get(pKey);
      // Returns null both when the parameter is absent and when it has no value.
      return vPs == null || vPs.isEmpty() ? null : vPs.get(0);
    }
  }

  public ExecFrameWebSocket(IUniverse.IUniverseInternal pUniverse, String pCode) {
    super(pUniverse, pCode);
    assert pCode != null;
    // The registration makes onUniverseEvent close every connection before services stop.
    pUniverse.addUniverseEventListener("beforeStopServices", this);
  }

  @Override
  public String getPublicRootUrl() {
    return fPublicRootUrl;
  }

  @Override
  public String buildUrlService(IService pService) {
    // Without a public root URL no service URL can be built, so callers get null.
    if (fPublicRootUrl == null) {
      return null;
    }
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    vBuf.append(fPublicRootUrl);
    if (fPublicServicePath != null) {
      vBuf.append(fPublicServicePath);
    }
    vBuf.append('/');
    vBuf.append(pService.getSvcUrn());
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
  }

  @Override
  public IAuthConnectorWebSocket getAuthConnector() {
    return fAuthConnector;
  }

  @Override
  public String getEndPointPath() {
    return fServletMapping;
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new ExecFrameWebSocketLoader(this);
  }

  @Override
  public void addSessionListener(IWsSessionListener pSessionLstn) {
    fSessionLstn.add(pSessionLstn);
  }

  @Override
  public List<IWsSessionListener> getSessionListeners() {
    return fSessionLstn.asFrozenList();
  }

  @Override
  public void setJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler) {
    fJsonMsgHandler.put(pSvcCd, pHandler);
  }

  @Override
  public IWsJsonMsgHandler getJsonMsgHandler(String pSvcCd) {
    return fJsonMsgHandler.get(pSvcCd);
  }

  @Override
  public ConcurrentHashMap<String, ScEndPoint> getClIdMap() {
    return fClIdMap;
  }

  @Override
  public ScEndPoint getEndPointByClId(String pClId) {
    return fClIdMap.get(pClId);
  }

  public void setAuthConnector(IAuthConnectorWebSocket pAuthConnector) {
    fAuthConnector = pAuthConnector;
  }

  public void setPublicServicePath(String pPublicServicePath) {
    fPublicServicePath = pPublicServicePath;
  }

  public void setServletMapping(String pServletMapping) {
    fServletMapping = pServletMapping;
  }

  public void setPublicRootUrl(String pPublicRootUrl) {
    // enleve le / de la fin de l'URL
    if (pPublicRootUrl != null && pPublicRootUrl.endsWith("/")) {
      pPublicRootUrl = pPublicRootUrl.substring(0, pPublicRootUrl.length() - 1);
    }
    fPublicRootUrl = pPublicRootUrl;
  }

  public void addOrigin(String pOrigin) {
    if (pOrigin != null) {
      if (fFilterOrigin == null) {
        fFilterOrigin = new HashSet<>();
      }
      // Locale.US keeps lower-casing independent of the default locale, matching the conversion
      // done in checkOrigin.
      fFilterOrigin.add(pOrigin.toLowerCase(Locale.US));
    }
  }

  public void addOrigins(Pattern pOrigins) {
    if (pOrigins != null) {
      if (fFilterOrigins == null) {
        fFilterOrigins = new ArrayList<>();
      }
      fFilterOrigins.add(pOrigins);
    }
  }

  @Override
  public void configureServletContext(ServletContext pServletContext) {
    // Container websocket serveur
    ServerContainer vWsContainer = (ServerContainer) pServletContext.getAttribute("javax.websocket.server.ServerContainer");
    // Without websocket support in the container, the execframe logs a warning and registers no
    // endpoint.
    if (vWsContainer == null) {
      LogMgr.publishTrace("Websocket execFrame '" + getCode() + "' aborted: no javax.websocket.server.ServerContainer found in Servlet Context.", ILogMsg.LogType.Warning);
      return;
    }

    try {
      // Servlet factice enregistré sur le mapping de l'endpoint websocket
      ServletRegistration.Dynamic vServlet = pServletContext.addServlet(getUniverse().getUniverseCode() + "~" + getCode() + "~ServletFakeForWs", new HttpServlet() {
      });
      vServlet.addMapping(fServletMapping);
      ServerEndpointConfig.Builder vConfigBd = ServerEndpointConfig.Builder.create(ScEndPoint.class, fServletMapping);
      vConfigBd.configurator(new EndpointConfigurator());
      // The endpoint is served at fServletMapping with the custom configurator, so handshakes pass
      // through origin filtering and authentication.
      vWsContainer.addEndpoint(vConfigBd.build());
      if (ScEndPoint.sTrace.isEnabled()) {
        LogMgr.publishTrace("Ws launched: " + pServletContext.getContextPath() + fServletMapping);
      }
    } catch (Exception e) {
      // Any failure during registration is rethrown wrapped with a message.
      throw LogMgr.wrapMessage(e, "Init Websocket failed.");
    }
  }

  @Override
  public void closeAllForMaintenance(IPermission pPerm) {
    IUniverse vUniv = getUniverse();
    // Iterating ConcurrentHashMap values tolerates the map changing while connections are closed.
    for (ScEndPoint vEndPoint : fClIdMap.values()) {
      IUser vUser = vUniv.getUser(vEndPoint.getAccount());
      if (vUser == null) {// An account that no longer exists has no permission
        vEndPoint.close(CloseReason.CloseCodes.GOING_AWAY, "Server maintenance");
        continue;
      }
      if (vUser.isSuperAdmin()) {// Le superAdmin conserve sa connexion quoi qu'il arrive
        continue;
      }
      IRolesCurrentUser vUserRoles = vUser.getAdapted(IRolesCurrentUser.class);
      // A user without a roles adapter keeps the connection; it is closed only when roles exist
      // and lack the permission.
      if (vUserRoles == null || vUniv.getExtPoints().hasPermission(pPerm, RolesSet.getRoles(vUserRoles))) {
        continue;
      }
      // Fermeture de la connexion par le serveur
      vEndPoint.close(CloseReason.CloseCodes.GOING_AWAY, "Server maintenance");
    }
  }

  @Override
  public void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions) {
    // Fermeture de toutes les connexions avant l'arrêt des services
    for (ScEndPoint vEndPoint : fClIdMap.values()) {
      // The event code is not checked, so every connection is closed on any event delivered here.
      vEndPoint.close(CloseReason.CloseCodes.GOING_AWAY, "Server shutdown");
    }
  }
}
