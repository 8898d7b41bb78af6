package eu.velvevo.core.execframe.websocket;

import java.util.Map;

import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import eu.velvevo.commons.user.IUser;

/**
 * Authenticates the clients of a websocket exec frame.
 */
public interface IAuthConnectorWebSocket {

  /**
   * At handshake: what it stores in the endpoint config's user properties becomes the session's.
   * @return the user, or null when not authenticated.
   */
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWebSocket pExecFrame);

  /**
   * When the session opens, from its user properties.
   * @return the user, or null to refuse the session.
   */
  public IUser openWsAuthSession(Map<String, Object> pSessionProps, IExecFrameWebSocket pExecFrame);

  /**
   * ScEndPoint calls this only for sessions that openWsAuthSession accepted, with that session's
   * properties map.
   */
  public void closeWsAuthSession(IUser pUser, Map<String, Object> pSessionProperties, IExecFrameWebSocket pExecFrame);
}
