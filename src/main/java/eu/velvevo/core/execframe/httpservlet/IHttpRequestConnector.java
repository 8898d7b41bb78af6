package eu.velvevo.core.execframe.httpservlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.IService;

/**
 * Hands the HTTP requests of an exec frame to the dialogs of its services.
 */
public interface IHttpRequestConnector {

  /**
   * Answers OPTIONS. HttpRequestConnector runs a dialog here for services that read WebDAV, and
   * otherwise sends a bare Allow header.
   */
  public void handleOptions(HttpServletRequest pRequest, HttpServletResponse pResponse, IUser pUser, IService pService, String pPath) throws Exception;

  /**
   * @return the user, which CORS handling may change.
   */
  public IUser handleCors(HttpServletRequest pRequest, IUser pUser, HttpServletResponse pResponse, IService pService, String pPath) throws Exception;

  public void handleRequest(IService pService, IUser pUser, HttpServletRequest pRequest, String pPath, HttpServletResponse pResponse) throws Exception;
}
