package eu.velvevo.core.execframe.websocket;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;

/**
 * An exec frame of websocket clients.
 */
public interface IExecFrameWebSocket extends IExecFrame {

  /**
   * Closes the clients whose user lacks the permission.
   */
  public void closeAllForMaintenance(IPermission pPerm);

  public String getPublicRootUrl();

  /**
   * @return the public URL of the service, or null without a public root URL.
   */
  public String buildUrlService(IService pService);

  /**
   * @return the auth connector, or null: the clients are then the anonymous user.
   */
  public IAuthConnectorWebSocket getAuthConnector();

  public String getEndPointPath();

  public void addSessionListener(IWsSessionListener pSessionLstn);

  /**
   * ScEndPoint tells each listener, in list order, when a session opens and when it closes.
   */
  public List<IWsSessionListener> getSessionListeners();

  /**
   * The handler of the JSON messages whose "svc" is the service code.
   */
  public void setJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler);

  /**
   * Null when none is set. ScEndPoint then logs a warning and drops the message.
   */
  public IWsJsonMsgHandler getJsonMsgHandler(String pSvcCd);

  /**
   * @return the endpoints of the open sessions by their clId.
   */
  public ConcurrentHashMap<String, ScEndPoint> getClIdMap();

  public ScEndPoint getEndPointByClId(String pClId);
}
