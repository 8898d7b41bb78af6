package eu.velvevo.core.execframe.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.universe.IUniverse;

/**
 * The endpoint of a websocket client of an ExecFrameWebSocket. On open, the client is authenticated
 * from the session's user properties (set at handshake) and registered under its clId (the "clId"
 * of the request, else the session id). Each text message is a JSON object whose "svc" names the
 * service whose IWsJsonMsgHandler gets it.
 */
public class ScEndPoint extends Endpoint {

  public static final TracePoint sTrace = TraceMgr.register(ScEndPoint.class.getName(), null, false);

  /** Key of the service code in the messages. */
  public static final String MSG_svc = "svc";

  protected final ExecFrameWebSocket fExecFrame;

  protected Session fSession;

  /** Null until the session is authenticated. */
  protected IUser fUser;

  protected String fClId;

  protected String fClLabel;

  /** Properties that the services keep on the client, by key. */
  protected final Map<String, Object> fProperties = new ConcurrentHashMap<>();

  public ScEndPoint(ExecFrameWebSocket pExecFrame) {
    fExecFrame = pExecFrame;
  }

  /**
   * Valid only after authentication; before that fUser is null.
   */
  public String getAccount() {
    return fUser.getAccount();
  }

  public String getClId() {
    return fClId;
  }

  public String getClLabel() {
    return fClLabel;
  }

  public Session getWsSession() {
    return fSession;
  }

  public Object getProperty(String pKey) {
    return fProperties.get(pKey);
  }

  public void putProperty(String pKey, Object pValue) {
    fProperties.put(pKey, pValue);
  }

  /**
   * A null value removes the property.
   */
  public void putOrRemoveProperty(String pKey, Object pValue) {
    if (pValue == null) fProperties.remove(pKey);
    else fProperties.put(pKey, pValue);
  }

  @Override
  public void onOpen(Session pSession, EndpointConfig pConfig) {
    fSession = pSession;
    Map<String, Object> vProps = pSession.getUserProperties();
    IAuthConnectorWebSocket vAuth = fExecFrame.getAuthConnector();
    IUniverse vUniv = fExecFrame.getUniverse();
    // The auth connector and user manager run inside a thread session of the universe, which is
    // ended even when they throw.
    vUniv.startThreadSession();
    try {
      fUser = vAuth != null ? vAuth.openWsAuthSession(vProps, fExecFrame) : vUniv.getUserMgr().getAnonymousUser();
    } finally {
      vUniv.endThreadSession();
    }
    // Closed before any registration, so onClose finds fUser null and has nothing to undo.
    if (fUser == null) {
      close(CloseReason.CloseCodes.VIOLATED_POLICY, "Unauthorized");
      return;
    }
    // A second session with the same clId replaces the first in the map.
    fClId = (String) vProps.get("clId");
    if (fClId == null) fClId = pSession.getId();
    fClLabel = (String) vProps.get("clLabel");
    fExecFrame.getClIdMap().put(fClId, this);
    // Added only after authentication and registration, so a refused session never reaches
    // onJsonMsg.
    pSession.addMessageHandler(new MessageHandler.Whole<String>() {
      @Override
      public void onMessage(String pMsg) {
        onJsonMsg(pMsg);
      }
    });
    // Listeners are told only once the endpoint is in the clId map.
    for (IWsSessionListener vLstn : fExecFrame.getSessionListeners()) vLstn.onWsSessionOpened(this);
    if (sTrace.isEnabled()) sTrace.publishDebug("Opened: " + fClId + " of '" + getAccount() + "'");
  }

  /**
   * Hands the message to the handler of the service that it names, on behalf of the user.
   */
  protected void onJsonMsg(String pMsg) {
    IUniverse vUniv = fExecFrame.getUniverse();
    vUniv.startThreadSession();
    try {
      // Handlers see the session's user as the thread user.
      ThreadUser.setUser(fUser);
      // A message that is not a CDM or JSON object, or whose "svc" is not a string, throws. It is
      // only logged, and the session stays open.
      Map<String, Object> vMsg = (Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(pMsg);
      String vSvcCd = (String) vMsg.get(MSG_svc);
      IWsJsonMsgHandler vHandler = fExecFrame.getJsonMsgHandler(vSvcCd);
      // A missing or unknown "svc" is warned about and the message is dropped.
      if (vHandler == null) {
        LogMgr.publishTrace("No handler of websocket messages for service '%s' in execFrame '%s'.", ILogMsg.LogType.Warning, vSvcCd, fExecFrame.getCode());
        return;
      }
      vHandler.onJsonMsg(vMsg, this, fUser);
    } catch (Exception e) {
      LogMgr.publishException(e, "Websocket message of '%s' failed: %s", fClId, pMsg);
    } finally {
      vUniv.endThreadSession();
    }
  }

  @Override
  public void onClose(Session pSession, CloseReason pCloseReason) {
    if (fUser == null) return;// Refusé à l'ouverture : jamais enregistré
    // Listeners run while the endpoint is still in the clId map.
    for (IWsSessionListener vLstn : fExecFrame.getSessionListeners()) vLstn.onWsSessionClosed(this, pCloseReason);
    // remove(key, value) keeps the entry when a later session with the same clId has replaced this
    // one.
    fExecFrame.getClIdMap().remove(fClId, this);
    IAuthConnectorWebSocket vAuth = fExecFrame.getAuthConnector();
    if (vAuth != null) vAuth.closeWsAuthSession(fUser, pSession.getUserProperties(), fExecFrame);
    if (sTrace.isEnabled()) sTrace.publishDebug("Closed: " + fClId + " " + pCloseReason);
  }

  /**
   * Closes the session from the server.
   */
  public void close(CloseReason.CloseCode pCode, String pReason) {
    try {
      // A failure to close is logged, not thrown, so callers such as onOpen go on.
      fSession.close(new CloseReason(pCode, pReason));
    } catch (IOException e) {
      LogMgr.publishException(e, "Closing websocket client '%s' failed.", fClId);
    }
  }
}
