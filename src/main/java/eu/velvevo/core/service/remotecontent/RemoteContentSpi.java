package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A provider of remote contents: it takes the URLs that match its predicate (all when it has
 * none). The attributes of its config element are a URL filter (see UrlPredicates.parseUrlFilter).
 */
public abstract class RemoteContentSpi {

  protected IPredicate<URL> fPredicate;

  /** The providers of the service, in their order, where redirects look for their provider. */
  protected List<RemoteContentSpi> fProviderList;

  public boolean match(URL pUrl) {
    return fPredicate == null || fPredicate.match(pUrl);
  }

  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, SvcRemoteContentLoader pLoader) {
    // The init properties of the loader are passed to the URL filter along with the attributes.
    fPredicate = UrlPredicates.parseUrlFilter(pAttributes, pLoader.getInitProperties());
  }

  public void setProviderList(List<RemoteContentSpi> pProviderList) {
    fProviderList = pProviderList;
  }

  public void initAndLinkSvc(SvcRemoteContent pSvc) {
    // A provider list set earlier is kept; otherwise the provider shares the service's list.
    if (fProviderList == null) setProviderList(pSvc.fProviderList);
  }

  /**
   * @return the first provider that takes the URL, or null.
   */
  public RemoteContentSpi getProviderForRedirect(URL pUrl) {
    // Needs the list from setProviderList or initAndLinkSvc. The first match in list order wins,
    // and it may be this provider itself.
    for (RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(pUrl)) return vProvider;
    }
    return null;
  }

  /**
   * @return the last segment of the path, or null when it is empty.
   */
  public String getFilename(URL pUrl) {
    String vPath = pUrl.getPath();
    // "/a/b.txt" gives "b.txt". "/a/" and "" give "" and so null. The query is never part of the
    // path.
    String vName = vPath.substring(vPath.lastIndexOf('/') + 1);
    return vName.isEmpty() ? null : vName;
  }

  /**
   * The URL to fetch for the asked one; the same here.
   */
  protected URL rewriteUrlForInternalUse(URL pUrl) throws Exception {
    // Subclasses override this to fetch from another URL; prepareConnection still receives the URL
    // asked for.
    return pUrl;
  }

  /**
   * Prepares a connection before its request is sent; nothing to do here.
   * @param pBeforeRewriteUrl the URL asked for, before rewriteUrlForInternalUse.
   */
  protected URLConnection prepareConnection(URLConnection pConn, URL pBeforeRewriteUrl) throws Exception {
    return pConn;
  }

  /**
   * @param pRedirectCounter the number of redirects already followed.
   */
  public abstract ISrcNode getContent(URL pUrl, boolean pRequireDepot, int pRedirectCounter) throws TransformVolatileException;

  public abstract HttpURLConnection getHead(URL pUrl, int pRedirectCounter) throws Exception;

  public abstract String getContentType(URL pUrl);

  public abstract int getStatus(URL pUrl);

  public abstract Map<String, Object> getScDepotInfoViews(URL pUrl);

  public abstract Map<String, Object> getScDepotNodeInfos(URL pUrl);

  public abstract String getPermaLink(URL pUrl);

  public abstract boolean isFromScDepot(URL pUrl);

  public abstract URLConnection openConnection(URL pUrl, boolean pRewriteForInternalUse) throws TransformVolatileException;

  public abstract boolean isRequestable(URL pUrl);
}
