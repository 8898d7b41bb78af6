package eu.velvevo.core.execframe.httpservlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import eu.velvevo.commons.user.IUser;

/**
 * Authenticates the user of an HTTP request.
 */
public interface IAuthConnector {

  /**
   * @param pBuildFailedResp writes the refusal in the response when authentication fails.
   * @return the user, or null when authentication fails.
   */
  public IUser openAuthenticatedSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResp) throws Exception;

  /**
   * Counterpart of openAuthenticatedSession, for the user and request of that session.
   */
  public void closeAuthenticatedSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception;
}
