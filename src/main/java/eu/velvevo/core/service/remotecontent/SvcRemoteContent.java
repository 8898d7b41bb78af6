/*
 * Resolves remote URLs to content through a list of providers, and can run the fetched content
 * through a chain of transforms. Each URL-based lookup first unaliases the string (getUrl), parses
 * it, and applies every matching migration rule (migrateUrl). It then hands the URL to the first
 * provider in fProviderList whose match accepts it; each method has its own fallback when none
 * does. The provider list, migration rules and alias map are filled through the add methods,
 * before initAndLinkSvcs links every provider to this service.
 */
package eu.velvevo.core.service.remotecontent;

import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;
import eu.velvevo.core.service.remotecontent.rewriteurl.ChainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchDomainRCRw;
import eu.velvevo.core.service.remotecontent.rewriteurl.SwitchPrefixUrlRCRw;
import eu.velvevo.core.service.remotecontent.spi.HttpRCSpi;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformVolatileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcRemoteContent extends SvcBase implements ISvcRemoteContent {

  public static final TracePoint sTrace = TraceMgr.register(SvcRemoteContent.class.getName());

  /**
   * Le nombre maximum de redirections à suivre. Par défaut 10.
   *
   * @dgattribute initParam/max_redirects nbMax<d> </d>
   */
  public static int sMaxRedirects = 10;

  static {
    // Runs once when the class is loaded, mapping each rewriter name to its class in the shared
    // IRewriteUrl.REGISTER map.
    IRewriteUrl.REGISTER.put("rewriteUrlChain", ChainRCRw.class);
    IRewriteUrl.REGISTER.put("switchDomain", SwitchDomainRCRw.class);
    IRewriteUrl.REGISTER.put("switchPrefixUrl", SwitchPrefixUrlRCRw.class);
  }

  /**
   * Traiter une source ISrcNode avec un attribut possible de Fichier. ! En retour si la source est déjà un fichier ou une source directement
   * accessible via le système de fichier, cette source est renvoyée Sinon, on créé un fichier temporaire a partir d'un fluxstream.
   */
  protected static Object getTransformSrc(final ISrcNode pFrom, final ITransform pTfm, final TfmParams pParams, final List<File> pTmpFilesToDelete)
      throws Exception {
    // Picks the first form the transform accepts, in this order: the node itself, a File when the
    // node exposes a file path, an InputStream, and as a last resort a temporary copy. Only the
    // copy is added to pTmpFilesToDelete, so the caller owns its deletion; the other forms create
    // nothing to clean up.
    if (pTfm.isSrcAllowed(pFrom.getClass(), pParams)) {
      return pFrom;
    }
    final String vPath = SrcFeatureAlternateUrl.getFilePath(pFrom);
    if ((vPath != null) && pTfm.isSrcAllowed(File.class, pParams)) {
      return new File(vPath);
    } else if (pTfm.isSrcAllowed(InputStream.class, pParams)) {
      return pFrom.newInputStream(true);
    } else {
      final File vFileSrc = File.createTempFile("rmCt", ""); //$NON-NLS-1$ //$NON-NLS-2$
      pTmpFilesToDelete.add(vFileSrc);
      try (OutputStream vOut = new FileOutputStream(vFileSrc)) {
        StreamUtils.write(pFrom.newInputStream(false), vOut);
      }
      return vFileSrc;
    }
  }

  /**
   * Traiter une source Fichier : le fichier lui-même ou un flux de lecture.
   */
  protected static Object getTransformSrc(final File pFrom, final ITransform pTfm, final TfmParams pParams) throws Exception {
    // Used for the second and later steps of a chain, whose input is the previous step's output
    // file; the file is wrapped in a buffered stream when File is not accepted.
    if (pTfm.isSrcAllowed(File.class, pParams)) {
      return pFrom;
    } else {
      return new BufferedInputStream(new FileInputStream(pFrom));
    }
  }

  protected static Object getTransformResult(final File pResult, final ITransform pTfm, final TfmParams pParams) throws Exception {
    // Gives the transform either the destination file or a buffered stream writing to it,
    // depending on what isResAllowed accepts for these parameters.
    if (pTfm.isResAllowed(File.class, pParams)) {
      return pResult;
    } else {
      return new BufferedOutputStream(new FileOutputStream(pResult));
    }
  }

  /**
   * Input stream over a temporary file that deletes the file when closed, so the file behind a
   * returned SrcNodeOneShot lasts until its reader closes the stream.
   */
  public static class FileInputStreamAutoDelete extends FilterInputStream {
    protected File fFile;

    protected FileInputStreamAutoDelete(final File pFile) throws FileNotFoundException {
      super(new FileInputStream(pFile));
      fFile = pFile;
    }

    @Override
    public void close() throws IOException {
      // Deletion sits in finally so the file is removed even when closing the underlying stream
      // throws.
      try {
        super.close();
      } finally {
        FileUtils.deleteFiles(fFile);
      }
    }
  }

  protected ISvcAuthenticator fSvcAuth;
  /**
   * Providers are tried in insertion order and the first whose match accepts a URL handles it, so
   * an earlier broad provider hides later ones.
   */
  protected List<RemoteContentSpi> fProviderList = new ArrayList<>();
  /**
   * Null until the first addMigrateUrl; migrateUrl treats null as no rules.
   */
  protected List<MigrateUrl> fMigrates;
  /**
   * Keyed by alias name, which unaliasUrl compares to the scheme part of an incoming URL; null
   * until the first addAliasDomain.
   */
  protected Map<String, AliasDomain> fAliases;
  /**
   * Permission code that SvcRemoteContentDialog checks before running any action; null disables
   * the check.
   */
  protected String fPerm;

  @Override
  public ISvcDialog newDialog() {
    return new SvcRemoteContentDialog(this);
  }

  public ISvcAuthenticator getSvcAuth() {
    return fSvcAuth;
  }

  /**
   * Si aucun spi ne reconnaît l'url, une exception est levée.
   */
  @Override
  public ISrcNode getContent(final String pUrl, final boolean pRequireScDepot) throws TransformVolatileException {
    // Unlike the transform-aware overload, a URL no provider accepts is an error here rather than
    // a SrcNodeNull result.
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getContent(vUrl, pRequireScDepot, 0);
      }
    }
    throw new TransformVolatileException("No provider found for redirected url '" + vUrl + "'"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @SuppressWarnings("resource")
  @Override
  public ISrcNode getContent(final String pUrl, final boolean pRequireScDepot, final TfmParams pTransformParams) {
    // Fetches from the first matching provider, then runs each entry of the pTransformParams chain
    // (linked by getNextTransform) in turn, each step reading the previous step's output. Entries
    // for which the transform manager returns no transform are skipped. Example: a chain A, B
    // turns the node into tmp1 via A, then tmp1 into tmp2 via B; tmp1 is queued for deletion, and
    // tmp2 is streamed back and deleted on close.
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        final List<File> vFilesToDel = new ArrayList<>();
        File vLastDst = null;
        try {
          final ISrcNode vFirstSrc = vProvider.getContent(vUrl, pRequireScDepot, 0); // null : marqueur de non trouvé.
          if (vFirstSrc == null) {
            return null;
          }
          if (pTransformParams == null) {
            return vFirstSrc;
          }
          final ITransformMgr vTransformerMgr = SvcTransform.getTransformMgr(getUniverse());
          ITransform vTfm = null;
          for (TfmParams vTfmParams = pTransformParams; vTfmParams != null; vTfmParams = vTfmParams.getNextTransform()) {
            vTfm = vTransformerMgr.getTransform(vTfmParams);
            if (vTfm != null) {
              if (vLastDst == null) {
                // Premier passage : la source est le noeud initial.
                vLastDst = File.createTempFile("rmCt", ""); //$NON-NLS-1$ //$NON-NLS-2$
                vTfm.transform(getTransformSrc(vFirstSrc, vTfm, vTfmParams, vFilesToDel), getTransformResult(vLastDst, vTfm, vTfmParams), vTfmParams);
              } else {
                final File vPrevDst = vLastDst;
                // The previous output is queued here and deleted by the finally block, which runs
                // only after every step has consumed its input.
                vFilesToDel.add(vPrevDst);
                vLastDst = File.createTempFile("rmCt", ""); //$NON-NLS-1$ //$NON-NLS-2$
                vTfm.transform(getTransformSrc(vPrevDst, vTfm, vTfmParams), getTransformResult(vLastDst, vTfm, vTfmParams), vTfmParams);
              }
            }
          }
          // If every transform in the chain was null, vLastDst is still null here and the first
          // source carries over untransformed.
          if (vLastDst == null) {
            return vFirstSrc;
          }
          // The last output file is handed to an auto-deleting stream and is not queued for
          // deletion. If the last transform of the chain was null, the mime type is null.
          return new SrcNodeOneShot(new FileInputStreamAutoDelete(vLastDst), vLastDst.length(), System.currentTimeMillis(),
              vTfm != null ? vTfm.getMimeType(pTransformParams.getLastTransform()) : null);
        } catch (final Exception e) {
          // On failure the current output file is removed here, since it is not in vFilesToDel and
          // no auto-deleting stream has taken it over; the exception is rethrown unchecked through
          // TunneledException.
          if (vLastDst != null) {
            try {
              FileUtils.deleteFiles(vLastDst);
            } catch (final Exception ee) {
              LogMgr.publishException(ee);
            }
          }
          throw TunneledException.wrap(e);
        } finally {
          // Runs on success and failure alike, removing intermediate outputs and any temporary
          // copy made by getTransformSrc; a failed delete is only logged, so it cannot replace the
          // result or the original exception.
          for (final File vFile : vFilesToDel) {
            try {
              FileUtils.deleteFiles(vFile);
            } catch (final Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      }
    }
    // No provider matched: an empty-node result, as opposed to the null returned when the matching
    // provider finds nothing.
    return new SrcNodeNull();
  }

  @Override
  public String getFilename(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getFilename(vUrl);
      }
    }
    return null;
  }

  @Override
  public String getContentType(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getContentType(vUrl);
      }
    }
    return null;
  }

  @Override
  public int getStatus(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getStatus(vUrl);
      }
    }
    // -1 when no provider handles the URL.
    return -1;
  }

  @SuppressWarnings("unchecked") // Compatibilité json, static typage par cast
  @Override
  public String getScDepotViewLocation(final String pUrl, final String pViewCode) {
    // Reads the provider's view info as nested maps: views, then pViewCode, then either subPaths
    // or path. Any missing level yields null. Any exception, including a ClassCastException from
    // an unexpected shape, is rethrown with the URL in the message.
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        try {
          final Map<String, Object> vInfoViews = vProvider.getScDepotInfoViews(vUrl);
          if (vInfoViews == null) {
            return null;
          }
          final Map<String, Object> vViews = (Map<String, Object>) vInfoViews.get("views");
          if (vViews == null) {
            return null;
          }
          final Map<String, Object> vView = (Map<String, Object>) vViews.get(pViewCode);
          if (vView == null) {
            return null;
          }
          final List<String> vSubPaths = (List<String>) vView.get("subPaths");
          if (vSubPaths == null) {
            final String vViewPath = (String) vView.get("path");
            if (vViewPath == null) {
              return null;
            }
            // Permet de gérer des potentiels caractères interdits
            final String vEncodedViewPath = HUrl.hEncodeUrlQueryString(vViewPath, "utf-8");
            // URI.resolve treats the encoded path as relative to the content URL, so a URL ending
            // in '/' keeps its last segment, while one without it has that segment replaced.
            final URI vViewUri = vUrl.toURI().resolve(vEncodedViewPath);
            return vViewUri.toASCIIString();
          } else {
            if (vSubPaths.isEmpty()) {
              return null;
            }
            // Only the first sub-path is used, appended as plain text to the URL string without
            // resolution or encoding.
            return vUrl.toURI().toASCIIString().concat(vSubPaths.get(0));
          }
        } catch (final Exception e) {
          throw LogMgr.wrapMessage(e, "Fail to get ScDepotViewLocation for : " + pUrl);
        }
      }
    }
    return null;
  }

  @Override
  public Map<String, Object> getScDepotNodeInfos(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getScDepotNodeInfos(vUrl);
      }
    }
    return null;
  }

  @Override
  public String getScPortalViewLocation(final String pUrl, final String pViewCode) {
    return getScDepotViewLocation(pUrl, pViewCode);
  }

  @Override
  public Map<String, Object> getScDepotInfoViews(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getScDepotInfoViews(vUrl);
      }
    }
    return null;
  }

  @Override
  public Map<String, Object> getScPortalInfoViews(final String pUrl) {
    return getScDepotInfoViews(pUrl);
  }

  @Override
  public String getPermaLink(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.getPermaLink(vUrl);
      }
    }
    // With no matching provider the input is returned as its own permalink, not migrated and not
    // aliased.
    return pUrl;
  }

  @Override
  public String getLiveLink(final String pUrl) {
    try {
      if (!isFromScDepot(pUrl)) {
        return pUrl;
      }
      int vEnd = pUrl.indexOf('?');
      if (vEnd < 0) {
        vEnd = pUrl.length();
      }
      int vOffs = pUrl.indexOf('@');
      if ((vOffs < 0) || (vOffs >= vEnd)) {
        return pUrl;
      }
      int vPrev = 0;
      final StringBuilder vSb = new StringBuilder(pUrl.length());
      while ((vOffs >= 0) && (vOffs < vEnd)) {
        vSb.append(pUrl, vPrev, vOffs);
        vPrev = pUrl.indexOf('/', vOffs + 1);
        // An '@' with no later '/' before the query drops everything from it up to the query.
        if ((vPrev < 0) || (vPrev > vEnd)) {
          vPrev = vEnd;
        }
        vOffs = pUrl.indexOf('@', vPrev + 1);
      }
      vSb.append(pUrl, vPrev, vEnd);
      if (vEnd < pUrl.length()) {
        vSb.append(pUrl, vEnd, pUrl.length());
      }
      return vSb.toString();
    } catch (final Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to get liveLink for: " + pUrl);
    }
  }

  @Override
  public boolean isFromScDepot(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.isFromScDepot(vUrl);
      }
    }
    return false;
  }

  @Override
  public boolean isFromScPortal(final String pUrl) {
    return isFromScDepot(pUrl);
  }

  @Override
  public String migrateUrl(final String pUrl) {
    try {
      // The string is parsed directly, so aliases are not resolved first, unlike the lookups that
      // go through getUrl.
      final URL vUrl = new URL(pUrl);
      final URL vResult = migrateUrl(vUrl);
      // Même instance : pas de migration, sinon prendre l'url migrée
      if (vResult == vUrl) {
        return pUrl;
      } else {
        return vResult.toExternalForm();
      }
    } catch (final MalformedURLException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public String aliasUrl(final String pUrl) {
    if (fAliases == null) {
      return pUrl;
    }
    // The URL is unaliased and migrated before matching, then the first alias domain that accepts
    // it rewrites it; HashMap iteration gives no defined order when several aliases match.
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final AliasDomain vAlias : fAliases.values()) {
      if (vAlias.match(vUrl)) {
        return vAlias.alias(vUrl);
      }
    }
    return pUrl;
  }

  @Override
  public String unaliasUrl(final String pUrl) {
    if (fAliases == null) {
      return pUrl;
    }
    // The alias name acts as a pseudo-scheme: the text before the first ':' selects the
    // AliasDomain. A URL with no ':' or starting with ':' (vSep 0) is returned unchanged.
    final int vSep = pUrl.indexOf(':');
    if (vSep > 0) {
      final String vProtocol = pUrl.substring(0, vSep);
      final AliasDomain vAlias = fAliases.get(vProtocol);
      if (vAlias != null) {
        return vAlias.unalias(pUrl);
      }
    }
    return pUrl;
  }

  @Override
  public URLConnection openConnection(final String pUrl, final boolean pRewriteForInternalUse) throws TransformVolatileException {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.openConnection(vUrl, pRewriteForInternalUse);
      }
    }
    throw new TransformVolatileException("No provider found for redirected url '" + vUrl + "'"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public boolean isRequestable(final String pUrl) {
    final URL vUrl = migrateUrl(getUrl(pUrl));
    for (final RemoteContentSpi vProvider : fProviderList) {
      if (vProvider.match(vUrl)) {
        return vProvider.isRequestable(vUrl);
      }
    }
    return false;
  }

  @Override
  public void initAndLinkSvcs() {
    fSvcAuth = (ISvcAuthenticator) getUniverse().getService("authenticator");
    // The default HTTP provider is added only when no provider was registered beforehand, so
    // addRemoteContentProvider calls must come before this method to replace it.
    if (fProviderList.isEmpty()) {
      final HttpRCSpi vSpi = new HttpRCSpi();
      // Par défaut, refuser les adresses locales et privées.
      vSpi.fPredicate = new UrlPredicates.InetAddrMatcher().setIpLocal(Boolean.FALSE).setIpPrivate(Boolean.FALSE);
      fProviderList.add(vSpi);
    }
    // Every provider, the default one included, is linked to this service once the list is
    // complete.
    for (final RemoteContentSpi vProvider : fProviderList) {
      vProvider.initAndLinkSvc(this);
    }
  }

  protected URL getUrl(final String pUrl) {
    try {
      // Unaliasing happens before parsing, so the string that reaches new URL is the unaliased
      // form; a malformed result is rethrown unchecked.
      return new URL(unaliasUrl(pUrl));
    } catch (final MalformedURLException e) {
      throw TunneledException.wrap(e);
    }
  }

  protected URL migrateUrl(URL pUrl) {
    // Rules are applied in insertion order and each sees the result of earlier rewrites, so
    // several may chain. With no match the same instance comes back, which migrateUrl(String)
    // relies on.
    if (fMigrates != null) {
      for (final MigrateUrl vMigrateUrl : fMigrates) {
        if (vMigrateUrl.match(pUrl)) {
          pUrl = vMigrateUrl.rewrite(pUrl);
        }
      }
    }
    return pUrl;
  }

  public void addRemoteContentProvider(final RemoteContentSpi pProvider) {
    // The provider receives the service's own list reference before it is appended to that list.
    pProvider.setProviderList(fProviderList);
    fProviderList.add(pProvider);
  }

  public void addMigrateUrl(final MigrateUrl pMigrate) {
    if (fMigrates == null) {
      fMigrates = new ArrayList<>();
    }
    fMigrates.add(pMigrate);
  }

  public void addAliasDomain(final AliasDomain pAlias) {
    if (fAliases == null) {
      fAliases = new HashMap<>();
    }
    fAliases.put(pAlias.getAlias(), pAlias);
  }

  /**
   * @dg.type string
   */
  public void setPerm(final String pPerm) {
    fPerm = pPerm;
  }

  /**
   * @dg.type string
   */
  public String getPerm() {
    return fPerm;
  }
}
