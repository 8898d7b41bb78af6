package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.token.SvcToken;

import java.util.List;
import java.util.Map;

import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Authentification WsIn basée sur un service de tokens associant un token à un account.
 * <p>
 * Un subAuth optionnel est tenté en premier.
 */
public class AuthWsTempToken implements IAuthConnectorWebSocket {

  public static String PARAM_tk = "tk";

  protected String fTokenSvcCd;
  protected volatile SvcToken<String> fTokenSvc;
  protected IAuthConnectorWebSocket fSubAuthConnector;
  protected ThreadLocal<Boolean> fDispatchCloseInSub;

  /** Seul le paramètre tk est traité, il indique le token fourni par l'émetteur de demande de connexion */
  @Override
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWebSocket pExecFrame) {
    // A user returned by the sub-connector takes precedence over any token.
    if (fSubAuthConnector != null) {
      IUser vUser = fSubAuthConnector.tryWsAuthenticate(pSec, pRequest, pExecFrame);
      if (vUser != null) {
        return vUser;
      }
    }
    // Token présenté dans la requête
    List<String> vTks = pRequest.getParameterMap().get(PARAM_tk);
    // Pas de token, pas d'authentification
    if (vTks == null || vTks.isEmpty()) {
      return null;
    }

    IUser vUser = null;
    SvcToken<String> vTokenSvc = getTokenSvc(pExecFrame);
    // Only the first tk value is used.
    String vAccount = vTokenSvc.getFromToken(vTks.get(0));
    if (vAccount != null) {
      vUser = pExecFrame.getUniverse().getUserMgr().getUser(vAccount);
      if (vUser != null) {
        // This stamp is checked again by openWsAuthSession; without it that method refuses the
        // session.
        pSec.getUserProperties().put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vUser));// Nécessaire pour reauth
      }
    }
    // Si l'account n'existe pas, échec de la connexion WsIn
    return vUser;
  }

  @Override
  public IUser openWsAuthSession(Map<String, Object> pSessionProps, IExecFrameWebSocket pExecFrame) {
    if (fSubAuthConnector != null) {
      IUser vUser = fSubAuthConnector.openWsAuthSession(pSessionProps, pExecFrame);
      if (vUser != null) {
        return vUser;
      }
    }
    // Reads the account and stamp under the same keys that were put into the endpoint config's
    // user properties at handshake.
    IUser vUser = pExecFrame.getUniverse().getUserMgr().getUser((String) pSessionProps.get(IUser.PROP_account));
    if (vUser == null) {
      return null;// L'account n'existe plus -> unauthorized
    }
    Long vAuthstamp = (Long) pSessionProps.get(IUser.PROP_authStamp);
    if (vAuthstamp == null) {
      // Pas de stamp mémorisé, on refuse
      return null;
    }
    // On s'assure que le compte correspond bien à ce qu'on a
    return vUser.checkAuthStamp(vAuthstamp) == null ? vUser : null;
  }

  @Override
  public void closeWsAuthSession(IUser pUser, Map<String, Object> pSessionProperties, IExecFrameWebSocket pExecFrame) {
    // Closing is delegated entirely to the sub-connector, if there is one.
    if (fSubAuthConnector != null) {
      fSubAuthConnector.closeWsAuthSession(pUser, pSessionProperties, pExecFrame);
    }
  }

  public void setSubAuthConnector(IAuthConnectorWebSocket pSubAuthConnector) {
    fSubAuthConnector = pSubAuthConnector;
  }

  public void setTokenSvcCd(String pTokenSvcCd) {
    fTokenSvcCd = pTokenSvcCd;
  }

  /**
   * Resolved on first use and cached in a volatile field; it stays null while no tokenSvcCode is
   * set.
   */
  protected SvcToken<String> getTokenSvc(IExecFrame pExecFrame) {
    if (fTokenSvc == null && fTokenSvcCd != null) {
      fTokenSvc = (SvcToken<String>) pExecFrame.getUniverse().getService(fTokenSvcCd);
    }
    return fTokenSvc;
  }
}
