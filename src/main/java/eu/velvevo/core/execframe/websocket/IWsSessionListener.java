package eu.velvevo.core.execframe.websocket;

import javax.websocket.CloseReason;

/**
 * Told when the sessions of the clients of a websocket exec frame open and close.
 */
public interface IWsSessionListener {

  public void onWsSessionOpened(ScEndPoint pEndPoint);

  /**
   * Only called for sessions that were opened; refused sessions are never reported.
   */
  public void onWsSessionClosed(ScEndPoint pEndPoint, CloseReason pCloseReason);
}
