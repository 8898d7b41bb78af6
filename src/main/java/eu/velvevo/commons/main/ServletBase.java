/*
 * Abstract HTTP servlet base that keeps the ServletConfig given to init in fConfig, offers static
 * helpers that set the Cache-Control response header, and builds a multi-line text dump of a
 * request and its response for logging.
 */
package eu.velvevo.commons.main;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ServletBase extends HttpServlet {

  /**
   * Null until init runs; it is set after super.init, so it holds the same config the container
   * passed in.
   */
  protected ServletConfig fConfig = null;

  public static void setHeaderNoCache(HttpServletResponse pHttpResp) {
    pHttpResp.setHeader("Cache-Control", "no-store, no-cache");

  }

  public static void setHeaderAllow1hPrivateCache(HttpServletResponse pHttpResp) {
    pHttpResp.setHeader("Cache-Control", "max-age=3600, private");
  }

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    fConfig = pConfig;
  }

  /**
   * Builds and returns the text without writing it anywhere: method, URL and status first, then
   * each request header as name: [v1,v2], then each response header.
   */
  protected String logServletRequest(HttpServletRequest pRequest, HttpServletResponse pResp) {
    StringBuilder vBuf = new StringBuilder(256);
    vBuf.append(pRequest.getMethod());
    vBuf.append(" ");
    vBuf.append(pRequest.getRequestURL());
    vBuf.append(" -> ");
    vBuf.append(pResp.getStatus());
    Enumeration<String> headers = pRequest.getHeaderNames();
    // The request title is skipped when there are no headers, unlike the response title below,
    // which is always added.
    if (headers.hasMoreElements()) {
      vBuf.append("\n\nHeaders : ");
    }
    while (headers.hasMoreElements()) {
      String headerName = headers.nextElement();
      vBuf.append("\n");
      vBuf.append(headerName);
      vBuf.append(": [");
      Enumeration<String> vEnum = pRequest.getHeaders(headerName);
      while (vEnum.hasMoreElements()) {
        vBuf.append(vEnum.nextElement());
        if (vEnum.hasMoreElements()) {
          vBuf.append(',');
        }
      }
      vBuf.append(']');
    }
    vBuf.append("\n\nResp headers : ");
    for (String vHeader : pResp.getHeaderNames()) {
      vBuf.append("\n");
      // getHeaders returns a Collection, so its values appear in that collection's toString form.
      vBuf.append(vHeader).append(": ").append(pResp.getHeaders(vHeader));
    }
    return vBuf.toString();
  }

}
