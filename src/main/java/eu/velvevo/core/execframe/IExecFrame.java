package eu.velvevo.core.execframe;

import javax.servlet.ServletContext;

import eu.velvevo.core.universe.IUniverse;

/**
 * A frame in which the dialogs of a universe run: HTTP, websocket...
 */
public interface IExecFrame {

  public IUniverse getUniverse();

  /**
   * ExecFrameHttpServlet puts this code, with the universe code, into the names of its servlets.
   */
  public String getCode();

  /**
   * Declares the servlets and endpoints of this exec frame, while the servlet context starts.
   */
  public void configureServletContext(ServletContext pServletContext);
}
