/*
 * Builds a SvcRemoteContent service from its XML declaration, acting as a SAX handler. The root
 * element creates and registers the service. A migrateUrl or aliasDomain element opens a rule that
 * stays current until its end tag, so the matchUrl and rewrite elements nested inside attach to
 * that rule. Each httpServer, scDepotServer and forbidUrls element adds a content provider, in
 * document order, and any other element goes to the base loader.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.remotecontent.spi.ForbidRCSpi;
import eu.velvevo.core.service.remotecontent.spi.HttpRCSpi;
import eu.velvevo.core.service.remotecontent.spi.ScDepotRCSpi;

import java.net.URL;

import org.xml.sax.Attributes;

public class SvcRemoteContentLoader extends SvcLoaderBase {

  /**
   * Holds the rules being filled; each is non-null only between its start and end tags, set in
   * xStartElement and cleared in xEndElement.
   */
  protected MigrateUrl fCurrentMigrate;
  protected AliasDomain fCurrentAlias;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      // Traitement spécifique au root element
      final String vCode = pAttributes.getValue("code");
      // A failure here is logged with the service code and the source URI and is not rethrown, so
      // the rest of the document is still parsed.
      try {
        fCurrentService = new SvcRemoteContent();
        fCurrentService.declareInUniverse(fUniverse, vCode);
        final String vPerm = pAttributes.getValue("perm");
        getService().setPerm(vPerm);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[]{vCode, getCurrentSrcNode().getSrcUri()});
      }
    } else if (pLocalName == "migrateUrl") {
      fCurrentMigrate = new MigrateUrl();
      getService().addMigrateUrl(fCurrentMigrate);
    } else if (pLocalName == "aliasDomain") {
      fCurrentAlias = new AliasDomain(pAttributes.getValue("alias"), pAttributes.getValue("unalias"));
      getService().addAliasDomain(fCurrentAlias);
    } else if (pLocalName == "matchUrl") {
      // Each matchUrl is ORed into the open rule's predicate, so several matchUrl children widen
      // the match. Migration wins when both rules are open, and outside both the parsed predicate
      // is dropped.
      final IPredicate<URL> vPredicate = UrlPredicates.parseUrlFilter(pAttributes, getInitProperties());
      if (fCurrentMigrate != null) {
        fCurrentMigrate.fPredicate = PredicateUtils.or(fCurrentMigrate.fPredicate, vPredicate);
      } else if (fCurrentAlias != null) {
        fCurrentAlias.fPredicate = PredicateUtils.or(fCurrentAlias.fPredicate, vPredicate);
      }
    } else if (fCurrentMigrate != null) {
      final Class<? extends IRewriteUrl> vRewriteUrl = IRewriteUrl.REGISTER.get(pLocalName);
      if (vRewriteUrl != null) {
        fCurrentMigrate.fRewrite = vRewriteUrl.newInstance();
        fCurrentMigrate.fRewrite.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      }
    } else if (pLocalName == "httpServer") {
      final HttpRCSpi vProvider = new HttpRCSpi();
      vProvider.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      getService().addRemoteContentProvider(vProvider);
    } else if (pLocalName == "scDepotServer") {
      final ScDepotRCSpi vProvider = new ScDepotRCSpi();
      vProvider.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      getService().addRemoteContentProvider(vProvider);
    } else if (pLocalName == "forbidUrls") {
      final ForbidRCSpi vProvider = new ForbidRCSpi();
      vProvider.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
      getService().addRemoteContentProvider(vProvider);
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }

  /**
   * Only the end of migrateUrl or aliasDomain changes state; clearing the current rule keeps later
   * matchUrl elements from attaching to it.
   */
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == "migrateUrl") {
      fCurrentMigrate = null;
    } else if (pLocalName == "aliasDomain") {
      fCurrentAlias = null;
    }
  }


  protected SvcRemoteContent getService() {
    return (SvcRemoteContent) fCurrentService;
  }

}
