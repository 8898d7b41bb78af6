package eu.velvevo.core.service.remotecontent;

import eu.velvevo.core.webdav.HttpRespGet;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends a request {method (GET by default), url} through the providers of the remote content
 * service, and gives its response as an HttpRespGet: the status, the body, and the content type,
 * length and last modification, or else all the headers with proxyAllHeaders(true). A redirect is
 * not followed: it is the response.
 */
public class SendRequest {

  protected final SvcRemoteContent fSvc;

  protected boolean fProxyAllHeaders;

  public SendRequest(SvcRemoteContent pSvc) {
    fSvc = pSvc;
  }

  public SendRequest proxyAllHeaders(boolean pProxyAllHeaders) {
    fProxyAllHeaders = pProxyAllHeaders;
    return this;
  }

  public Object sendRequest(Map<String, Object> pRequest, SvcRemoteContentDialog pDialog) throws Exception {
    // Opened with the internal rewrite, so the request goes where the provider fetches; the
    // provider's connection must be HTTP, or the cast fails.
    final HttpURLConnection vConn = (HttpURLConnection) fSvc.openConnection((String) pRequest.get("url"), true);
    final String vMethod = (String) pRequest.get("method");
    // The method must be set before getResponseCode, which sends the request.
    vConn.setRequestMethod(vMethod != null ? vMethod : "GET");
    // Not following redirects lets the client get the 3xx status and its Location header.
    vConn.setInstanceFollowRedirects(false);
    final HttpRespGet vResp = new HttpRespGet();
    vResp.setStatus(vConn.getResponseCode());
    if (fProxyAllHeaders) {
      // Index 0 is the status line, whose key is null.
      for (int i = 0; vConn.getHeaderField(i) != null; i++) {
        // A repeated header name is added once per occurrence.
        vResp.getHeaders().add(vConn.getHeaderFieldKey(i), vConn.getHeaderField(i));
      }
    } else {
      vResp.setContentType(vConn.getContentType());
      vResp.setLength(vConn.getContentLengthLong());
      // 0 means there is no Last-Modified header, so no date is set.
      if (vConn.getLastModified() != 0) vResp.setLastModifDate(vConn.getLastModified());
    }
    // From 400 up, HttpURLConnection throws from getInputStream, so the body comes from
    // getErrorStream, which may be null.
    vResp.setInputStream(vResp.getStatus() >= 400 ? vConn.getErrorStream() : vConn.getInputStream());
    return vResp;
  }
}
