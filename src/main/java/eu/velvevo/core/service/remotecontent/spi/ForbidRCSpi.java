/*
 * Remote content provider that refuses every URL: it reports nothing as requestable, and every
 * fetch or connection attempt fails with an exception naming the URL.
 */
package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.service.remotecontent.RemoteContentSpi;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class ForbidRCSpi extends RemoteContentSpi {

  @Override
  public boolean isRequestable(URL pUrl) {
    return false;
  }

  @Override
  public ISrcNode getContent(URL pUrl, boolean pRequireDepot, int pRedirectCounter) throws TransformVolatileException {
    throw new TransformVolatileException("Access is denied for " + pUrl);
  }

  /**
   * No head request is possible, so this throws a plain Exception rather than a
   * TransformVolatileException.
   */
  @Override
  public HttpURLConnection getHead(URL pUrl, int pRedirectCounter) throws Exception {
    // Aucun moyen d'obtenir une doc
    throw new Exception("Not implemented");
  }

  /**
   * Metadata lookups report absence: null for the content type and depot maps, -1 for the status.
   */
  @Override
  public String getContentType(URL pUrl) {
    return null;
  }

  @Override
  public int getStatus(URL pUrl) {
    return -1;
  }

  @Override
  public Map<String, Object> getScDepotInfoViews(URL pUrl) {
    return null;
  }

  @Override
  public Map<String, Object> getScDepotNodeInfos(URL pUrl) {
    return null;
  }

  /**
   * The permalink is the URL's own external form, without any rewriting.
   */
  @Override
  public String getPermaLink(URL pUrl) {
    return pUrl.toExternalForm();
  }

  @Override
  public boolean isFromScDepot(URL pUrl) {
    return false;
  }

  @Override
  public URLConnection openConnection(URL pUrl, boolean pRewriteForInternalUse) throws TransformVolatileException {
    throw new TransformVolatileException("Access is denied for " + pUrl);
  }
}
