/*
 * Fetches remote content, or a fact about it, through the "remoteContent" service. The location
 * comes from a parameter or from an XPath evaluated over the item's DOM. getFacet resolves aliases
 * and old addresses, appends query-string entries, and may swap the location for a depot view or
 * fetch depot JSON. It then picks the output: that JSON, a short text value chosen by outType, or
 * the content itself. Results other than direct content fall back to an empty node and go through
 * the next chained transform if there is one. setXPath, called by the loader, compiles the XPath
 * used when no location parameter is given.
 */
package eu.velvevo.facet.remoteContent;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.s.fw.utils.HUrl;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.util.SrcNodeFromBlob;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8Writer;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.remotecontent.SvcRemoteContent;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.util.TransformUtils;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.xml.xalan.utils.PrefixResolverStatic;
import eu.velvevo.xml.xpath.XPath;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.objects.XObject;

import java.io.Writer;
import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class FacetRemoteContent extends Facet {
  
  /**
   * Compiled once by setXPath and reused by every getFacet call that has no location parameter.
   */
  protected XPath fLocationXPath;
  
  public static final String PARAM_LOCATION = "location";
  @Deprecated
  public static final String PARAM_SCPORTAL_VIEW = "scPortalView";
  public static final String PARAM_SCDEPOT_VIEW = "scDepotView";
  public static final String PARAM_SCDEPOT_NODEINFOS = "scDepotNodeInfos";
  public static final String PARAM_QUERY_STRING = "queryString";
  /**
   * Null or CONTENT returns the remote content; the other OUTTYPE values return a short value
   * about it.
   */
  public static final String PARAM_OUTPUT_TYPE = "outType";
  
  public static final String OUTTYPE_CONTENT = "CONTENT";
  public static final String OUTTYPE_FILENAME = "FILENAME";
  public static final String OUTTYPE_STATUS = "STATUS";
  /**
   * Retourne la localisation du contenu distant sous forme d'une url absolue (sans vue particulière).<br/>
   * Cette location peut différer de la location qui a été demandée, si celle-ci est plus ou moins abstraite (relative...).
   */
  public static final String OUTTYPE_LOCATION = "LOCATION";
  public static final String OUTTYPE_CONTENT_TYPE = "CONTENT_TYPE";
  /**
   * Permet d'obtenir un lien vers l'état actuel de la donnée remota (ie peut pointer sur une version spécifique de la donnée).
   */
  public static final String OUTTYPE_PERMALINK = "PERMALINK";
  /**
   * Permet d'obtenir un lien vers l'état actuel de la donnée remota (ie le dernier état de la donnée).
   */
  public static final String OUTTYPE_LIVELINK = "LIVELINK";

  /**
   * View code that returns the JSON list of depot views instead of a view's location.
   */
  public static final String CODEVIEW_infoViews = "infoViews";

  /**
   * Splits "service:value", for example "scDepot:a=1" into "scDepot" and "a=1"; entries that do
   * not match are used whole.
   */
  protected static final Pattern sServiceQSParamRE = Pattern.compile("^(\\w+):(.+)$"); //$NON-NLS-1$

  public FacetRemoteContent(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }
  
  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    // Récupérer un pointeur vers le service "SvcRemoteContent"
    // qui nous permettra d'accéder à la source distante.
    SvcRemoteContent service = (SvcRemoteContent) pSrcItem.getWorkspace().hGetRepository().getUniverse().getService("remoteContent"); //$NON-NLS-1$
    if (service == null) throw LogMgr.newException("Le service remoteContent n'est pas disponible."); //$NON-NLS-1$
    
    String vLocation = pParams.getParamValue(PARAM_LOCATION);
    // Under XPath rules an empty node set or an empty string is false, so an XPath-derived
    // location is never empty.
    if(vLocation == null) {
      Document vDoc = TransformUtils.getDomFromSrc(pSrcItem);
      XObject vLocResult = fLocationXPath.execute(new XPathContext(), vDoc);
      if (!vLocResult.bool()) throw LogMgr.newException("Adresse introuvable."); //$NON-NLS-1$
      vLocation = vLocResult.str();
    }
    // Only an explicitly empty location parameter reaches this point; it also skips the next
    // transform.
    if(vLocation.length() == 0){
      // Retourner une source "factice" quelconque.
      return new SrcNodeNull();
    }
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);

    // Resolution des alias éventuels et des anciennes adresses.
    try {
      // Aliases are resolved before migration, so an alias that points to an old address is
      // migrated too; any failure is reported with the location as received.
      vLocation = service.migrateUrl(service.unaliasUrl(vLocation));
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Invalid URL: " + vLocation); //$NON-NLS-1$
    }
    ISrcNode vResult = null;
    Object vJsonContent = null;
    
    // Query string
    final String[] vQueryStringParams = pParams.getParamValues(PARAM_QUERY_STRING);
    if (vQueryStringParams != null) {
      final StringBuilder vSb = new StringBuilder();
      for (final String vQueryStringParam : vQueryStringParams) {
        String vCurrentQS = null;
        final Matcher vMatcher = sServiceQSParamRE.matcher(vQueryStringParam);
        // Prefixed entries apply only for scDepot on a depot location; entries with any other
        // prefix are dropped.
        if (vMatcher.matches()) {
          final String vServiceName = vMatcher.group(1);
          if (vServiceName.equals("scDepot") && service.isFromScDepot(vLocation)) { //$NON-NLS-1$
            vCurrentQS = vMatcher.group(2);
          }
        } else {
          vCurrentQS = vQueryStringParam;
        }
        if (vCurrentQS != null) {
          // The unchecked cast assumes the CDM text parses to a map of string values.
          final Map<String, String> vCdmParams = (Map<String, String>) CdmObjectBuilder.parseCdm(vCurrentQS);
          for (final Map.Entry<String, String> vParam : vCdmParams.entrySet()) {
            if (vSb.length() > 1) {
              vSb.append('&');
            }
            vSb.append(vParam.getKey());
            vSb.append('=');
            // Values are URL-encoded as UTF-8, but keys are appended as given.
            vSb.append(HUrl.hEncodeParam(vParam.getValue(), "utf-8")); //$NON-NLS-1$
          }
        }
      }
      
      if (vSb.length() > 0) {
        URI vUri = new URI(vLocation);
        String vQueryString = vUri.getQuery();
        // The scheme-specific part already ends with the query, if any: the new entries follow it.
        if (vQueryString != null) {
          vSb.insert(0, '&');
        } else {
          vSb.insert(0, '?');
        }
        vSb.insert(0, vUri.getSchemeSpecificPart());
        vUri = new URI(vUri.getScheme(), vSb.toString(), vUri.getFragment());
        vLocation = vUri.toASCIIString();
      }
    }

    // scDepotView wins; the deprecated scPortalView is read only when scDepotView is absent.
    String vViewCode = pParams.getParamValue(PARAM_SCDEPOT_VIEW);
    if (vViewCode == null) {
      vViewCode = pParams.getParamValue(PARAM_SCPORTAL_VIEW);
    }
    if (vViewCode != null) {
      // Récupération d'une vue particulière.
      if (!service.isFromScDepot(vLocation)) {
        // A view requested on a non-depot location clears it, so STATUS then reports 404 and the
        // other outputs end as an empty node.
        vLocation = null;
      } else if (vViewCode.equals(CODEVIEW_infoViews) && (vOutType == null || vOutType.equals(OUTTYPE_CONTENT))) {
        // Only with no outType or CONTENT; with any other outType, infoViews is treated as a
        // normal view code.
        vJsonContent = service.getScDepotInfoViews(vLocation);
      } else {
        // From here on, every output refers to the view's own location.
        vLocation = service.getScDepotViewLocation(vLocation, vViewCode);
      }
    } else if (pParams.getParamValue(PARAM_SCDEPOT_NODEINFOS) != null) {
      // Node infos are fetched only when no view code was given.
      vJsonContent = service.getScDepotNodeInfos(vLocation);
    }

    // JSON takes precedence over outType, so a request for node infos with FILENAME still returns
    // JSON. Closing the writer flushes it before the blob is read.
    if (vJsonContent != null) {
      final OutputStreamBlob vBuf = new OutputStreamBlob();
      final Writer vWriter = new Utf8Writer(vBuf);
      new JsonSerializer(vWriter).val(vJsonContent);
      vWriter.close();
      vResult = new SrcNodeOneShot(vBuf.getInputStream(true), vBuf.getLength(), System.currentTimeMillis(), "application/json"); //$NON-NLS-1$

    } else if (vOutType != null && !vOutType.equals(OUTTYPE_CONTENT)) {
      // Récupération de constantes
      if (vOutType.equals(OUTTYPE_FILENAME)) {
        // Unlike the other text outputs, the file name blob gets no content type; a null file name
        // leaves the result empty.
        if (vLocation != null) {
          final String vFilename = service.getFilename(vLocation);
          if (vFilename != null) {
            final BlobBytes vBlob = new BlobBytes(vFilename.getBytes("UTF-8")); //$NON-NLS-1$
            vResult = new SrcNodeFromBlob(vBlob);
          }
        }
      } else if (vOutType.equals(OUTTYPE_LOCATION)) {
        if (vLocation != null) {
          final BlobBytes vBlob = new BlobBytes(vLocation.getBytes("UTF-8")); //$NON-NLS-1$
          vBlob.setContentType("text/plain"); //$NON-NLS-1$
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_CONTENT_TYPE)) {
        if (vLocation != null) {
          final String vContentType = service.getContentType(vLocation);
          if (vContentType != null) {
            final BlobBytes vBlob = new BlobBytes(vContentType.getBytes("UTF-8")); //$NON-NLS-1$
            vBlob.setContentType("text/plain"); //$NON-NLS-1$
            vResult = new SrcNodeFromBlob(vBlob);
          }
        }
      } else if (vOutType.equals(OUTTYPE_PERMALINK)) {
        if (vLocation != null) {
          final String vPermaLink = service.getPermaLink(vLocation);
          final BlobBytes vBlob = new BlobBytes(vPermaLink.getBytes("UTF-8")); //$NON-NLS-1$
          vBlob.setContentType("text/plain"); //$NON-NLS-1$
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_LIVELINK)) {
        if (vLocation != null) {
          final String vLiveLink = service.getLiveLink(vLocation);
          final BlobBytes vBlob = new BlobBytes(vLiveLink.getBytes("UTF-8")); //$NON-NLS-1$
          vBlob.setContentType("text/plain"); //$NON-NLS-1$
          vResult = new SrcNodeFromBlob(vBlob);
        }
      } else if (vOutType.equals(OUTTYPE_STATUS)) {
        // STATUS always yields a value, even without a location.
        final int vStatus = vLocation == null ? 404 : service.getStatus(vLocation);
        final BlobBytes vBlob = new BlobBytes(Integer.toString(vStatus).getBytes("UTF-8")); //$NON-NLS-1$
        vBlob.setContentType("text/plain"); //$NON-NLS-1$
        vResult = new SrcNodeFromBlob(vBlob);
      }
      
    } else {
      if (vLocation != null) {
        // Direct content returns early and passes the next transform to the service, so the
        // chaining below does not apply to it.
        return service.getContent(vLocation, false, pParams.getNextTransform());
      }
    }
    
    // Au cas où ...
    if (vResult == null) {
      // Reached for an unknown outType, or when the location, file name or content type is
      // missing.
      vResult = new SrcNodeNull();
    }
    
    // On enchaine sur une éventuelle transformation suivante.
    final TfmParams vNext = pParams.getNextTransform();
    if (vNext != null) {
      vResult = SrcFeatureTransform.transformAsNode(vResult, vNext, true);
    }
    return vResult;
  }
  
  // Setters appelés par le chargeur de cette Facette
  public void setXPath(String pXpath, String pXPathNS) {
    // A null expression leaves any previously compiled XPath in place.
    if (pXpath != null) {
      try {
        PrefixResolverStatic vResolver = new PrefixResolverStatic();
        if (pXPathNS != null) vResolver.parseNsDecl(pXPathNS);
        // Les préfixes du namespace scenari.
        vResolver.addPrefix("sc", "http://www.utc.fr/ics/scenari/v3/core"); //$NON-NLS-1$ //$NON-NLS-2$
        fLocationXPath = XPath.createXPath(pXpath, null, vResolver, 0, null);
      } catch (TransformerException e) {
        // Compilation errors are rethrown unchecked, so the setter declares no exceptions.
        throw TunneledException.wrap(e);
      }
    }
  }
}
