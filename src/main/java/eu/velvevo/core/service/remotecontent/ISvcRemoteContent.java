package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.service.IService;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.URLConnection;
import java.util.Map;

/**
 * Remote content service: the contents, and facts about them, of URLs that may be aliased or
 * migrated, each fetched by the provider that takes it.
 */
public interface ISvcRemoteContent extends IService {

  /**
   * Unlike the overload that takes transforms, this one declares TransformVolatileException.
   */
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot) throws TransformVolatileException;

  /**
   * @param pTransformParams a chain of transforms to apply on the content, or null.
   */
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot, TfmParams pTransformParams);

  public String getFilename(String pUrl);

  public String getContentType(String pUrl);

  public int getStatus(String pUrl);

  public String getScDepotViewLocation(String pUrl, String pViewCode);

  public Map<String, Object> getScDepotNodeInfos(String pUrl);

  public String getScPortalViewLocation(String pUrl, String pViewCode);

  public Map<String, Object> getScDepotInfoViews(String pUrl);

  public Map<String, Object> getScPortalInfoViews(String pUrl);

  public String getPermaLink(String pUrl);

  public String getLiveLink(String pUrl);

  public boolean isFromScDepot(String pUrl);

  public boolean isFromScPortal(String pUrl);

  public String migrateUrl(String pUrl);

  /**
   * aliasUrl and unaliasUrl convert between a URL and its alias form, such as "depot:a/b" in
   * AliasDomain.
   */
  public String aliasUrl(String pUrl);

  public String unaliasUrl(String pUrl);

  /**
   * pRewriteForInternalUse: connect to the URL the provider fetches (rewriteUrlForInternalUse)
   * rather than the one asked for.
   */
  public URLConnection openConnection(String pUrl, boolean pRewriteForInternalUse) throws TransformVolatileException;

  public boolean isRequestable(String pUrl);
}
