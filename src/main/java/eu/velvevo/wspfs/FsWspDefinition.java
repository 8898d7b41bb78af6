/*
 * Workspace definition for the file-system provider. It holds the workspace code, the content and
 * generation source roots given through setSrcRootContent and setSrcRootGen, and a lazily loaded
 * cache of the title and type read from the workspace metadata file. Getters for the title, the
 * type and the metadata call xFetchWspMeta, which loads under the object's lock, skips a set-up
 * load once the type is known, and waits at least 1000 ms after a failed load before trying again.
 * The synchronized update methods write the file through xWriteWspMeta, refresh the cache and then
 * dispatch a properties-updated event through the provider's event manager.
 */
package eu.velvevo.wspfs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.relocate.IRelocateAsSubTreeAspect;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.util.SrcNodeConflict;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class FsWspDefinition implements IWspDefinition {

  protected String fWspCode;
  /**
   * Volatile because the getters read it without holding the lock.
   */
  protected volatile String fWspTitle;
  /**
   * Also serves as the loaded marker: non-null means metadata has been read or written. Volatile
   * so the lock-free first check in xFetchWspMeta sees a value set by another thread.
   */
  protected volatile IWspTypeInst fWspType;

  protected FsWspProvider fWspProvider;
  protected ISrcSystem fSrcSystemContent;
  protected ISrcNode fSrcRootContent;
  protected ISrcSystem fSrcSystemGen;
  protected ISrcNode fSrcRootGen;
  protected Map<String, String> fMapUsers;
  /**
   * 0 when no failed load is pending; otherwise the System.currentTimeMillis() of the last failed
   * load. Read and written only while holding this object's lock.
   */
  protected long fFetchFailed;

  public FsWspDefinition(FsWspProvider pWspProvider, String pWspCode) {
    fWspCode = pWspCode;
    fWspProvider = pWspProvider;
    fWspTitle = null;
  }

  /* **************************************************************************************************
   * Getteurs
   */

  @Override
  public ISrcNode getSrcRootContent() {
    return fSrcRootContent;
  }

  @Override
  public ISrcNode getSrcRootGen() {
    return fSrcRootGen;
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public String getWspAliasCode() {
    return null;
  }

  @Override
  public String getWspTitle() {
    // May be null when the file has no title or when the load failed or is still being held off.
    xFetchWspMeta();
    return fWspTitle;
  }

  @Override
  public IWspTypeInst getWspType() {
    xFetchWspMeta();
    return fWspType;
  }

  @Override
  public WspMeta buildWspMeta() {
    xFetchWspMeta();
    WspMeta vMeta = new WspMeta();
    vMeta.setTitle(fWspTitle);
    vMeta.setWspType(fWspType);
    return vMeta;
  }

  @Override
  public Element getWspProperties(Object... pOptions) {
    return null;
  }

  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;
  }

  @Override
  public ISrcServer getPrivateDataFolder(String pSrcUri) throws Exception {
    return null;
  }

  @Override
  public synchronized void updateWspType(IWspTypeInst pWspType) {
    // Starts from the current metadata so that rewriting the type keeps the stored title; a load
    // held off after a failure is tried again, else that title would be lost.
    fFetchFailed = 0;
    WspMeta vMeta = buildWspMeta();
    vMeta.setWspType(new WspTypeInst(pWspType, WspTypeRef.cloneList(pWspType.getOptions())));
    xWriteWspMeta(vMeta);
    // The cache is updated only after the write returns; if xWriteWspMeta throws, the cache stays
    // as it was and no event is sent.
    fWspType = vMeta.getWspType();

    fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
  }

  @Override
  public synchronized void writeWspMeta(WspMeta pWspMeta) {
    xWriteWspMeta(pWspMeta);
    // As in updateWspType, the cache takes the written values once the write has succeeded.
    fWspTitle = pWspMeta.getTitle();
    fWspType = pWspMeta.getWspType();
    fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
  }

  @Override
  public Object getWspParam(String pKeyParam) {
    // Only the "title" key is answered; any other key, including null, gives null.
    if ("title".equals(pKeyParam)) {
      return getWspTitle();
    } else {
      return null;
    }
  }

  @Override
  public synchronized void updateWspParams(Map<String, Object> pOptions) {
    // A missing or null title makes this a no-op, with no write and no event; a non-String value
    // throws ClassCastException.
    String vTitle = (String) pOptions.get("title");
    if (vTitle != null) {
      // As in updateWspType, a load held off after a failure is tried again, to keep the stored
      // type.
      fFetchFailed = 0;
      WspMeta vWspMeta = buildWspMeta();
      vWspMeta.setTitle(vTitle);
      xWriteWspMeta(vWspMeta);
      fWspTitle = vTitle;
      fWspProvider.fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_PROPERTIES_UPDATED, this));
    }
  }

  @Override
  public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception {
    boolean vDeleteContent = false;
    boolean vDeleteGen = false;
    // Null parameters, or flags that Options.isTrue does not accept, leave both flags false before
    // the call goes to the provider with this workspace's code.
    if (pDeleteParams != null) {
      vDeleteContent = Options.isTrue(pDeleteParams.get("deleteContent"));
      vDeleteGen = Options.isTrue(pDeleteParams.get("deleteGen"));
    }
    fWspProvider.deleteWsp(fWspCode, vDeleteContent, vDeleteGen);
  }

  @Override
  public boolean isIdAware() {
    return false;
  }

  @Override
  public DOMCanonizer.ECanonizerMode getXmlCanonizerMode() {
    return DOMCanonizer.ECanonizerMode.nsOnly;
  }

  @Override
  public boolean isPublicWsp() {
    return false;
  }

  @Override
  public void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions) {
    try {
      // Ecriture que les standards
      pWriter.writeOpenTag("createWsp");
      pWriter.writeOpenTag("createParams");
      pWriter.writeStartTag("o");
      pWriter.writeAttribute("code", getWspCode());
      // The title attribute is left out when no title is known; each getWspTitle call may trigger
      // a metadata load.
      if (getWspTitle() != null) {
        pWriter.writeAttribute("title", getWspTitle());
      }
      pWriter.writeEndEmptyTag();
      pWriter.writeCloseTag("createParams");
      getWspType().writeXml(pWriter);
      pWriter.writeCloseTag("createWsp");
    } catch (Exception e) {
      // This method declares no checked exceptions, so failures from the writer are rethrown
      // unchecked.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public List<Object> listDependencies() {
    return null;
  }

  @Override
  public String canonizeRefUri(String pRefUri) {
    // The URI is resolved through the content root as set by setSrcRootContent, which may be the
    // WspFsRoot wrapper.
    return fSrcRootContent.findNodeByUri(pRefUri).getSrcUri();
  }
  
  public ISrcSystem getSrcSystemRootContent() {
    return fSrcSystemContent;
  }
  
  public ISrcSystem getSrcSystemRootGen() {
    return fSrcSystemGen;
  }

  public void setSrcRootContent(ISrcNode pSrcRootContent) {
    // The provider's user-roles flag is read on each call: when it is set, the content root is
    // wrapped in a WspFsRoot bound to this definition.
    if (fWspProvider.fUserRolesAware) {
      fSrcRootContent = new WspFsRoot(this, pSrcRootContent);
    } else {
      fSrcRootContent = pSrcRootContent;
    }  }

  public void setSrcRootGen(ISrcNode pSrcRootGen) {
    // The generation root is always wrapped, so the aspect answers in GenNode apply to the whole
    // generation tree.
    fSrcRootGen = new GenNode(pSrcRootGen);
  }

  /* **************************************************************************************************
   * Utilitaires
   */

  protected void xWriteWspMeta(WspMeta pWspMeta) {
    // Callers must hold this object's monitor; this is only checked when assertions are enabled,
    // and the current callers are the synchronized update methods.
    assert Thread.holdsLock(this);
    // try-with-resources closes the writer even when writing fails; the error is then rethrown
    // unchecked, so the caller skips its cache update and its event.
    try (Writer vOut = new Utf8BufferedWriter(fWspProvider.buildWspMetaSrc(this).newOutputStream(false))) {
      pWspMeta.writeXml(new XmlWriterAppendable(vOut));
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void xFetchWspMeta() {
    // Lock-free fast path once a type is cached.
    if (fWspType != null) {
      return;
    }
    synchronized (this) {
      // Checked again under the lock, because another thread may have finished loading while this
      // one waited.
      if (fWspType != null) {
        return;
      }
      // Hold-off example: a load that fails at 5000 ms makes calls before 6000 ms return at once
      // with the current, possibly null, values; the first call at 6000 ms or later tries again.
      if (fFetchFailed > 0 && (fFetchFailed + 1000L) > System.currentTimeMillis()) {
        return;
      }
      try (InputStream vIn = fWspProvider.buildWspMetaSrc(this).newInputStream(false)) {
        // A null stream is turned into an exception so that a missing file goes through the same
        // failure handling as a parse error.
        if (vIn == null) {
          throw new ScException(".wspmeta file not found");
        }
        WspMeta vWspMeta = WspMeta.parseWspMeta(vIn);
        fWspTitle = vWspMeta.getTitle();
        fWspType = vWspMeta.getWspType();
        fFetchFailed = 0;
      } catch (Exception e) {
        // Only the first failure in a series is published, together with the metadata source,
        // which keeps retries every second from flooding the log; later failures go to
        // LogMgr.removeException.
        if (fFetchFailed == 0) {
          LogMgr.publishException(e, "Loading wspMeta failed: " + fWspProvider.buildWspMetaSrc(this).toString());
        } else {
          LogMgr.removeException(e);
        }
        // Stamping the failure time starts the 1000 ms hold-off; a successful load resets it to 0.
        fFetchFailed = System.currentTimeMillis();
      }
    }
  }

  /* **************************************************************************************************
   * GenNode
   */

  protected class GenNode extends SrcFeatureRelocate.RelocateRootWrapper {

    /**
     * Builds a root wrapper over a generation source node; the protected constructor below builds
     * descendants that keep this root's sub-source URI.
     */
    public GenNode(ISrcNode pSubSource) {
      super(pSubSource);
    }

    protected GenNode(ISrcNode pSubSource, String pSubSrcRootUri, String pUri) {
      super(pSubSource, pSubSrcRootUri, pUri);
    }

    @Override
    protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      // Extension points come from the provider, user roles from the content root so the
      // generation tree shares the content tree's roles, the transform manager from the
      // repository's universe, and any other aspect from the parent wrapper.
      if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) {
        return fWspProvider.getExtPoints();
      } else if (pDefinition == SrcFeatureRoles.USERROLES_ASPECT) {
        return getSrcRootContent().getAspect(SrcFeatureRoles.USERROLES_ASPECT);
      } else if (pDefinition == SrcFeatureTransform.TRANSFORMMGR_ASPECT) {
        return SvcTransform.getTransformMgr(fWspProvider.getRepository().getUniverse());
      } else if (pDefinition == IRelocateAsSubTreeAspect.TYPE) {
        return null; // On ne "relocate" pas le GenNode
      } else {
        return super.getAspectForThis(pDefinition);
      }
    }

    /**
     * Maps the sub-node's URI into this tree; a URI outside the scope (null) yields
     * SrcNodeConflict.URI_OUT_OF_SCOPE instead of a node, and in-scope children are again GenNode
     * so the aspect answers hold at every depth.
     */
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      String vUri = xSubUri2Uri(pSubSource.getSrcUri());
      if (vUri == null) {
        return SrcNodeConflict.URI_OUT_OF_SCOPE;
      }
      return new GenNode(pSubSource, fSubSrcRootUri, vUri);
    }

    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource, String pUri) {
      return new GenNode(pSubSource, fSubSrcRootUri, pUri);
    }

    /**
     * Gives a fresh root GenNode over the same underlying node, built with the one-argument
     * constructor.
     */
    public ISrcNode relocateAsRoot() {
      return new GenNode(getSubSrcNode());
    }
  }

}
