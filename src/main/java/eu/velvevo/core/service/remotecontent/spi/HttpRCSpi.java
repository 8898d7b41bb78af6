/*
 * Fetches remote content and metadata over HTTP and HTTPS through HttpURLConnection. getContent
 * and getHead follow 301/302 responses by hand: they count hops against
 * SvcRemoteContent.sMaxRedirects and pass each resolved Location to the provider chosen by
 * getProviderForRedirect. Internal URL rewriting applies only on the first hop. Filename, content
 * type and status lookups go through getHead. The depot queries (info views, node infos,
 * permalink) add a query with addQueryToUrl and call getContent with the depot header required.
 * Lookup failures are published when tracing is on, otherwise discarded, and each lookup then
 * returns a fallback value.
 */
package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.service.remotecontent.RemoteContentSpi;
import eu.velvevo.core.service.remotecontent.SvcRemoteContent;
import eu.velvevo.src.transform.TransformVolatileException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

public class HttpRCSpi extends RemoteContentSpi {

  /**
   * Response header whose presence marks a server as a depot; getContent requires it when
   * pRequireDepot is set, and isFromScDepot tests for it.
   */
  public static final String HEADER_X_SC_PORTAL = "X-ScPortal";

  @Override
  public boolean match(URL pUrl) {
    // Non-HTTP protocols are rejected here, before the base class applies its own matching rules.
    if (!pUrl.getProtocol().equals("http") && !pUrl.getProtocol().equals("https"))
      return false;
    return super.match(pUrl);
  }

  @Override
  public boolean isRequestable(URL pUrl) {
    return true;
  }

  @Override
  public ISrcNode getContent(URL pUrl, boolean pRequireDepot, int pRedirectCounter) throws TransformVolatileException {
    try {
      // Only the first hop is rewritten; redirect targets arrive with a nonzero counter and are
      // used as given, while prepareConnection always receives the caller's URL.
      final URL vUrl = (pRedirectCounter == 0) ? rewriteUrlForInternalUse(pUrl) : pUrl;
      final HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
      try {
        // Redirects are handled manually so every hop is counted and may be served by a different
        // provider.
        vConn.setInstanceFollowRedirects(false);
        // Reading a header sends the request, so this check runs on the live response before its
        // status is examined.
        if (pRequireDepot && vConn.getHeaderField(HEADER_X_SC_PORTAL) == null) {
          final String vError = "RemoteContent url is not a ScDepot : " + pUrl;
          if (SvcRemoteContent.sTrace.isEnabled()) {
            SvcRemoteContent.sTrace.publishError(vError);
          }
          vConn.disconnect();
          throw new TransformVolatileException(vError);
        }
        int vSt = vConn.getResponseCode();
        // Only 301 and 302 are followed; any other status, including other 3xx codes, goes to the
        // body branch.
        if (vSt == 302 || vSt == 301) {
          vConn.disconnect();
          final String vNewLoc = vConn.getHeaderField("Location");
          if (SvcRemoteContent.sTrace.isEnabled()) {
            SvcRemoteContent.sTrace.publishDebug("RemoteContent url return moved status (" + vSt + "): '" + pUrl + "'  ->  '" + vNewLoc + "'");
          }
          final int vRedirectCounter = pRedirectCounter + 1;
          // With sMaxRedirects at 5, the sixth consecutive redirect gives a counter of 6 and
          // throws.
          if (vRedirectCounter > SvcRemoteContent.sMaxRedirects) {
            final String vError = "Too many (" + vRedirectCounter + ") recursive redirect 301 or 302.\nLast redirect : " + vUrl + " -> " + vNewLoc;
            if (SvcRemoteContent.sTrace.isEnabled()) {
              SvcRemoteContent.sTrace.publishError(vError);
            }
            throw new TransformVolatileException(vError);
          }
          final URL vNewUrl = new URL(vUrl, vNewLoc);
          final RemoteContentSpi vRedirectProvider = getProviderForRedirect(vNewUrl);
          if (vRedirectProvider != null) {
            // Passing the incremented counter keeps the limit across providers and skips rewriting
            // on the target.
            return vRedirectProvider.getContent(vNewUrl, pRequireDepot, vRedirectCounter);
          } else {
            final String vError = "No provider found for redirected url '" + pUrl + "'.\nLast redirect : " + vUrl + " -> " + vNewLoc;
            if (SvcRemoteContent.sTrace.isEnabled()) {
              SvcRemoteContent.sTrace.publishDebug(vError);
            }
            throw new TransformVolatileException(vError);
          }
        } else {
          final InputStream vInputStream = vConn.getInputStream();
          int vContentLength = vConn.getContentLength();
          // When the server sends no length (-1), the bytes readable without blocking are used
          // instead, which may be fewer than the whole body.
          if (vContentLength == -1) {
            vContentLength = vInputStream.available();
          }
          long vLastUpdt = vConn.getLastModified();
          // 0 means the response had no Last-Modified header; it is stored as -1.
          if (vLastUpdt == 0) {
            vLastUpdt = -1;
          }
          String vContentType = vConn.getContentType();
          if (vContentType == null) {
            vContentType = "application/octet-stream";
          } else {
            // Media type parameters are dropped, e.g. "text/html; charset=UTF-8" becomes
            // "text/html".
            final int vMediaTypeParamIdx = vContentType.indexOf(';');
            if (vMediaTypeParamIdx != -1) {
              vContentType = vContentType.substring(0, vMediaTypeParamIdx);
            }
          }
          // The connection is not disconnected on this path, because the returned node still reads
          // from vInputStream.
          return new SrcNodeOneShot(vInputStream, vContentLength, vLastUpdt, vContentType);
        }
      } catch (FileNotFoundException e) {
        vConn.disconnect();
        final String vError = "Remote content not found (404) : " + pUrl;
        if (SvcRemoteContent.sTrace.isEnabled()) {
          SvcRemoteContent.sTrace.publishDebug(vError);
        }
        throw new TransformVolatileException(vError);
      }
    } catch (TransformVolatileException e) {
      throw e;
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "getContent failed for : " + pUrl);
    }
  }

  @Override
  public String getFilename(URL pUrl) {
    try {
      // getHead returns null when the redirect limit is exceeded or no provider accepts the
      // target.
      final HttpURLConnection vConn = getHead(pUrl, 0);
      if (vConn != null) {
        try {
          if (vConn.getResponseCode() == 200) {
            final String vDisposition = vConn.getHeaderField("Content-Disposition");
            if (vDisposition != null) {
              final int vFileNameIndex = vDisposition.indexOf("filename=");
              // For attachment; filename="a.pdf", the substring starts one character past
              // "filename=" to skip the opening quote and ends before the last character: a.pdf.
              if (vFileNameIndex > 0)
                return vDisposition.substring(vFileNameIndex + 10, vDisposition.length() - 1);
            }
          }
        } finally {
          vConn.disconnect();
        }
      }
    } catch (Exception e) {
      if (SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getFilename failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    // Reached on a non-200 status, a missing header or filename, or any failure.
    return super.getFilename(pUrl);
  }

  @Override
  public String getContentType(URL pUrl) {
    try {
      final HttpURLConnection vConn = getHead(pUrl, 0);
      if (vConn != null) {
        try {
          if (vConn.getResponseCode() == 200) {
            // The header is returned as sent, including parameters, unlike the stripped type in
            // getContent.
            return vConn.getHeaderField("Content-Type");
          }
        } finally {
          vConn.disconnect();
        }
      }
    } catch (final Exception e) {
      if (SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getContentType failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return null;
  }

  @Override
  public int getStatus(URL pUrl) {
    try {
      final HttpURLConnection vConn = getHead(pUrl, 0);
      // -1 covers both unresolved redirects and, further down, any exception.
      if (vConn == null) {
        return -1;
      }
      try {
        return vConn.getResponseCode();
      } finally {
        vConn.disconnect();
      }
    } catch (final Exception e) {
      if (SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getStatus failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return -1;
  }

  @Override
  public Map<String, Object> getScDepotInfoViews(URL pUrl) {
    try {
      // The "infoViews" query is tried first; if its status is -1, the "V=infoViews.json" form is
      // tried.
      URL vUrlInfoViews = addQueryToUrl(pUrl, "infoViews");
      ISrcNode vInfosViewCo = getContent(vUrlInfoViews, true, 0);
      if (vInfosViewCo.getContentStatus() == -1) {
        vUrlInfoViews = addQueryToUrl(pUrl, "V=infoViews.json");
        vInfosViewCo = getContent(vUrlInfoViews, true, 0);
        if (vInfosViewCo.getContentStatus() == -1) {
          // null means the depot answered neither form, while an empty map means an exception
          // occurred.
          return null;
        }
      }
      try (
          InputStream vInfosViewStream = vInfosViewCo.newInputStream(false);) {
        // The body is decoded as UTF-8 and parsed as JSON; a value that is not an object fails the
        // cast and yields the empty map.
        return (Map) (new JsonParser()).parseValue(StreamUtils.buildString(new InputStreamReader(vInfosViewStream, "UTF-8"), 0));
      }
    } catch (final Exception e) {
      if (SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getScDepotInfoViews failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return Collections.EMPTY_MAP;
  }

  @Override
  public Map<String, Object> getScDepotNodeInfos(URL pUrl) {
    try {
      // Unlike the info views lookup, there is no fallback query and the content status is not
      // checked.
      final URL vNodeInfosUrl = addQueryToUrl(pUrl, "nodeInfos");
      final ISrcNode vNodeInfosCo = getContent(vNodeInfosUrl, true, 0);
      try (
          InputStream vNodeInfosStream = vNodeInfosCo.newInputStream(false);) {
        return (Map) (new JsonParser()).parseValue(StreamUtils.buildString(new InputStreamReader(vNodeInfosStream, "UTF-8"), 0));
      }
    } catch (final Exception e) {
      if (SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getScDepotNodeInfos failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return Collections.EMPTY_MAP;
  }

  @Override
  public String getPermaLink(URL pUrl) {
    try {
      final URL vUrlPermaLink = addQueryToUrl(pUrl, "permaLink");
      final ISrcNode vPermaLinkCo = getContent(vUrlPermaLink, true, 0);
      if (vPermaLinkCo.getContentStatus() == -1) {
        // A status of -1 means there is no permalink, so the URL itself serves as one.
        return pUrl.toExternalForm();
      } else {
        try (
            InputStream vPermaLinkStream = vPermaLinkCo.newInputStream(false);) {
          return StreamUtils.buildString(new InputStreamReader(vPermaLinkStream, "UTF-8"));
        }
      }
    } catch (final Exception e) {
      if (SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getPermaLink failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    // Returned only when an exception was caught above.
    return "";
  }

  @Override
  public boolean isFromScDepot(URL pUrl) {
    try {
      final URL vUrl = rewriteUrlForInternalUse(pUrl);
      final HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
      // Only the presence of the header matters; reading it sends the HEAD request.
      vConn.setRequestMethod("HEAD");
      final String vHeader = vConn.getHeaderField(HEADER_X_SC_PORTAL);
      vConn.disconnect();
      return vHeader != null;
    } catch (final Exception e) {
      if (SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "isFromScDepot failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return false;
  }

  @Override
  public URLConnection openConnection(URL pUrl, boolean pRewriteForInternalUse) throws TransformVolatileException {
    try {
      final URL vUrl = (pRewriteForInternalUse) ? rewriteUrlForInternalUse(pUrl) : pUrl;
      return prepareConnection(vUrl.openConnection(), pUrl);
    } catch (final Exception e) {
      // Only the message is kept; the caught exception is not attached as the cause.
      throw new TransformVolatileException("Unable to open a connection for : " + pUrl);
    }
  }

  /**
   * The returned connection has already received its response, and the caller must disconnect it,
   * as getFilename, getContentType and getStatus do in finally blocks.
   */
  @Override
  public HttpURLConnection getHead(URL pUrl, int pRedirectCounter) throws Exception {
    final URL vUrl = (pRedirectCounter == 0) ? rewriteUrlForInternalUse(pUrl) : pUrl;
    final HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
    vConn.setRequestMethod("HEAD");
    vConn.setInstanceFollowRedirects(false);
    int vSt = vConn.getResponseCode();
    if (vSt == 302 || vSt == 301) {
      vConn.disconnect();
      final String vNewLoc = vConn.getHeaderField("Location");
      if (SvcRemoteContent.sTrace.isEnabled()) {
        SvcRemoteContent.sTrace.publishDebug("RemoteContent url return moved status (" + vSt + "): '" + pUrl + "'  ->  '" + vNewLoc + "'");
      }
      final int vRedirectCounter = pRedirectCounter + 1;
      if (vRedirectCounter > SvcRemoteContent.sMaxRedirects) {
        if (SvcRemoteContent.sTrace.isEnabled()) {
          SvcRemoteContent.sTrace.publishError("Too many (" + vRedirectCounter + ") recursive redirect 301 or 302.\nLast redirect : " + vUrl + " -> " + vNewLoc);
        }
        // Unlike getContent, exceeding the limit returns null rather than throwing.
        return null;
      }
      final URL vNewUrl = new URL(vUrl, vNewLoc);
      final RemoteContentSpi vRedirectProvider = getProviderForRedirect(vNewUrl);
      if (vRedirectProvider != null) {
        return vRedirectProvider.getHead(vNewUrl, vRedirectCounter);
      } else {
        if (SvcRemoteContent.sTrace.isEnabled()) {
          SvcRemoteContent.sTrace.publishDebug("No provider found for redirected url '" + pUrl + "'.\nLast redirect : " + vUrl + " -> " + vNewLoc);
        }
        return null;
      }
    } else {
      return vConn;
    }
  }

  @Override
  protected HttpURLConnection prepareConnection(URLConnection pConn, URL pBeforeRewriteUrl) throws Exception {
    // match admits only http and https, whose connections are HttpURLConnection instances.
    return (HttpURLConnection) super.prepareConnection(pConn, pBeforeRewriteUrl);
  }

  protected URL addQueryToUrl(URL pUrl, String pQuery) throws Exception {
    final StringBuffer vRelUri = new StringBuffer(pUrl.getPath());
    vRelUri.append('?');
    final String vQuery = pUrl.getQuery();
    if (vQuery == null) {
      vRelUri.append(pQuery);
    } else {
      vRelUri.append(vQuery).append('&').append(pQuery);
    }
    final String vRef = pUrl.getRef();
    if (vRef != null) {
      vRelUri.append('#').append(vRef);
    }
    return new URL(pUrl, vRelUri.toString());
  }


}
