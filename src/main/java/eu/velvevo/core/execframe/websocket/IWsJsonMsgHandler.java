package eu.velvevo.core.execframe.websocket;

import java.util.Map;

import eu.velvevo.commons.user.IUser;

/**
 * Handles the JSON messages of websocket clients for a service (see
 * IExecFrameWebSocket.setJsonMsgHandler).
 */
public interface IWsJsonMsgHandler {

  /**
   * Runs inside a thread session of the universe, with pUser set as the thread user.
   */
  public void onJsonMsg(Map<String, Object> pMsg, ScEndPoint pEndPoint, IUser pUser);
}
