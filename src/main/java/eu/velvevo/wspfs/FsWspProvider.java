package eu.velvevo.wspfs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Workspaces on folders of the file system. The provider's folder holds the list of its workspaces,
 * "wsps.xml" (&lt;wsps&gt;&lt;wsp code content gen/&gt;...&lt;/wsps&gt;, read at start), and a
 * folder a workspace, named by its code, with its ".wspmeta" and, unless others are given, its
 * content folder "content" and its generation folder "gen".
 */
public class FsWspProvider implements IWspProvider {

  public static final String FILE_list = "wsps.xml";
  public static final String FILE_wspMeta = ".wspmeta";

  public static final String TAG_wsp = "wsp";

  /** Codes are folder names: letters, digits, '_', '-' and '.'. */
  protected static final String CODE_PATTERN = "[\\w.-]+";

  /**
   * Hands the events to the listeners, in their order.
   */
  public static class WspDefEventManager {
    protected final List<Map.Entry<Integer, IWspDefListener>> fListeners = new ArrayList<Map.Entry<Integer, IWspDefListener>>();

    public synchronized void addListener(IWspDefListener pListener, int pOrder) {
      // Map.entry refuses a null listener with a NullPointerException.
      fListeners.add(Map.entry(pOrder, pListener));
      // Sorted after each add. List.sort is stable, so listeners of equal order run in the order
      // they were added.
      fListeners.sort(Map.Entry.comparingByKey());
    }

    public void dispatchEvent(WspDefEvent pEvent) {
      List<Map.Entry<Integer, IWspDefListener>> vListeners;
      synchronized (this) {
        // The copy is taken under the lock so that listeners run without it and may add listeners
        // meanwhile. Listeners added during a dispatch miss that event.
        vListeners = new ArrayList<Map.Entry<Integer, IWspDefListener>>(fListeners);
      }
      for (Map.Entry<Integer, IWspDefListener> vEntry : vListeners) {
        try {
          vEntry.getValue().onWspDefEvent(pEvent, vEntry.getKey());
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  protected final WspDefEventManager fWspDefEventManager = new WspDefEventManager();

  /** The content nodes answer the roles of the users and the extension points (WspFsRoot). */
  protected boolean fUserRolesAware = true;

  protected final FsBasicSystem fSystem = new FsBasicSystem();

  protected final Map<String, FsWspDefinition> fWspDefs = new LinkedHashMap<String, FsWspDefinition>();

  protected IRepository fRepository;

  public FsWspProvider(File pFolder) throws IOException {
    fSystem.initRoot(pFolder.getPath());
  }

  @Override
  public void initProvider(IRepository pRepository) throws Exception {
    fRepository = pRepository;
    File vList = new File(fSystem.fRoot, FILE_list);
    // Without a list file, the provider starts with no workspace.
    if (!vList.isFile()) return;
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.newSAXParser().parse(vList, new DefaultHandler() {
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        // Registered in document order, which the LinkedHashMap keeps and xSaveList writes back. A
        // repeated code replaces the earlier definition.
        if (pLocalName == TAG_wsp) xRegisterWsp(pAtts.getValue("code"), pAtts.getValue("content"), pAtts.getValue("gen"));
      }
    });
  }

  public IRepository getRepository() {
    return fRepository;
  }

  public ExtPoints getExtPoints() {
    return fRepository.getUniverse().getExtPoints();
  }

  @Override
  public synchronized IWspDefinition getWspDefinition(String pWspCode) {
    return fWspDefs.get(pWspCode);
  }

  @Override
  public void addWspDefListener(IWspDefListener pListener, int pOrder) {
    fWspDefEventManager.addListener(pListener, pOrder);
  }

  /**
   * Registers a workspace on its folders, created if needed.
   * @param pFolderContent null for the folder "content" of the workspace's own folder.
   * @param pFolderGen null for the folder "gen" of the workspace's own folder.
   * @param pWspType null for a workspace without type.
   */
  public synchronized IWspDefinition hCreateWsp(String pWspCode, String pFolderContent, String pFolderGen, IWspTypeInst pWspType) throws Exception {
    if (pWspCode == null || !pWspCode.matches(CODE_PATTERN)) throw LogMgr.newException("Invalid workspace code '%s'.", pWspCode);
    if (fWspDefs.containsKey(pWspCode)) throw LogMgr.newException("Workspace '%s' already exists.", pWspCode);
    // With null folders, code "w1" gets root/w1/content and root/w1/gen. Given folders are used as
    // they are, and relative ones resolve against the working directory.
    File vHome = new File(fSystem.fRoot, pWspCode);
    File vContent = pFolderContent != null ? new File(pFolderContent) : new File(vHome, "content");
    File vGen = pFolderGen != null ? new File(pFolderGen) : new File(vHome, "gen");
    // The folders exist before registering, so the roots are built on them. A failure here
    // registers nothing.
    Files.createDirectories(vContent.toPath());
    Files.createDirectories(vGen.toPath());
    FsWspDefinition vDef = xRegisterWsp(pWspCode, vContent.getPath(), vGen.getPath());
    WspMeta vMeta = new WspMeta();
    vMeta.setWspType(pWspType);
    // Taken while the provider's lock is held as well, so any code holding both locks must take
    // the provider's first.
    synchronized (vDef) {
      vDef.xWriteWspMeta(vMeta);
    }
    xSaveList();
    return vDef;
  }

  /**
   * Forgets the workspace, then deletes its folders when asked.
   */
  public void deleteWsp(String pWspCode, boolean pDeleteContent, boolean pDeleteGen) throws Exception {
    FsWspDefinition vDef;
    // The workspace is forgotten and unlisted under the lock. The slower file deletion runs after
    // the lock is released.
    synchronized (this) {
      vDef = fWspDefs.remove(pWspCode);
      if (vDef == null) throw LogMgr.newException("Workspace '%s' unknown.", pWspCode);
      xSaveList();
    }
    // Given folders are deleted even when they lie outside the workspace's own folder.
    if (pDeleteContent && vDef.getSrcRootContent().getContentStatus() != -1) vDef.getSrcRootContent().deleteNode();
    if (pDeleteGen && vDef.getSrcRootGen().getContentStatus() != -1) vDef.getSrcRootGen().deleteNode();
    File vHome = new File(fSystem.fRoot, pWspCode);
    Files.deleteIfExists(new File(vHome, FILE_wspMeta).toPath());
    // The workspace's own folder goes only when nothing is left in it.
    vHome.delete();
    // Sent only once everything is deleted. An exception above leaves the workspace forgotten and
    // sends no event.
    fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_DELETED, vDef));
  }

  /**
   * @return the node of the ".wspmeta" of the workspace.
   */
  public ISrcNode buildWspMetaSrc(FsWspDefinition pWspDef) {
    // Always root/code/.wspmeta, even when the content folder lies elsewhere.
    return FsBasicFactory.newNodeFromCanonicalFile(fSystem, new File(new File(fSystem.fRoot, pWspDef.getWspCode()), FILE_wspMeta));
  }

  protected FsWspDefinition xRegisterWsp(String pWspCode, String pFolderContent, String pFolderGen) {
    try {
      FsWspDefinition vDef = new FsWspDefinition(this, pWspCode);
      FsBasicSystem vContent = new FsBasicSystem();
      vContent.initRoot(pFolderContent);
      vDef.fSrcSystemContent = vContent;
      vDef.setSrcRootContent(FsBasicFactory.newNodeFromCanonicalFile(vContent, vContent.fRoot));
      FsBasicSystem vGen = new FsBasicSystem();
      vGen.initRoot(pFolderGen);
      vDef.fSrcSystemGen = vGen;
      vDef.setSrcRootGen(FsBasicFactory.newNodeFromCanonicalFile(vGen, vGen.fRoot));
      // Put into the map last: if a root cannot be built, the map stays as it was.
      fWspDefs.put(pWspCode, vDef);
      return vDef;
    } catch (IOException e) {
      // The method declares no checked exception, so what is thrown here is unchecked.
      throw LogMgr.wrapMessage(e, "Registering workspace '%s' failed.", pWspCode);
    }
  }

  protected void xSaveList() throws IOException {
    // Rewrites the whole file from the map. Callers hold the provider's lock.
    try (Writer vOut = new Utf8BufferedWriter(new FileOutputStream(new File(fSystem.fRoot, FILE_list)))) {
      IXmlWriter vWriter = new XmlWriterAppendable(vOut);
      vWriter.writeHeaderXml(null);
      vWriter.writeOpenTag("wsps");
      for (FsWspDefinition vDef : fWspDefs.values()) {
        vWriter.writeStartTag(TAG_wsp);
        vWriter.writeAttribute("code", vDef.getWspCode());
        // The casts hold for definitions built by xRegisterWsp, whose systems are FsBasicSystem.
        // The full paths are written, defaulted ones included.
        vWriter.writeAttribute("content", ((FsBasicSystem) vDef.getSrcSystemRootContent()).fRoot.getPath());
        vWriter.writeAttribute("gen", ((FsBasicSystem) vDef.getSrcSystemRootGen()).fRoot.getPath());
        vWriter.writeEndEmptyTag();
      }
      vWriter.writeCloseTag("wsps");
    }
  }
}
