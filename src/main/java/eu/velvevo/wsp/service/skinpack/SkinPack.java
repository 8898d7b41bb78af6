/*
 * Loads a skin pack from its unpacked directory by streaming skinSet.xml through a SAX handler
 * that fills in the pack's code, version, localized descriptions, icon, skins keyed by generator
 * code, and a tree of workspace-type filters. parseSkinPack is the entry point. The handler writes
 * directly into the enclosing instance, so a pack is complete only once parsing returns. After
 * that the pack answers lookups: the best-matching title or usage text for a language, the skin
 * for a generator, whether a workspace type passes any filter tree, and whether its relative paths
 * stay inside the pack directory.
 */
package eu.velvevo.wsp.service.skinpack;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.basic.FsBasicSystem;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.bytes.BlobFile;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SkinPack implements ISkinSet {

  public final static String SKINSETXML_FILENAME = "skinSet.xml";

  public final static String NS_SKINSET = "velvevo.eu:skinSet:1.0";

  public final static String SKINPACK_EXT = ".skinpack";

  /**
   * One source file system, built with case checking switched off, is shared by the skin sources
   * of every pack.
   */
  protected final static FsBasicSystem SRCSYSTEM = new FsBasicSystem().setCheckCase(false).setElapseMsScanUpdates(10_000_000);

  /** Sentinel options list: an option filter always matches when it meets this exact instance. */
  protected final static List<? extends IWspTypeRef> WSPOPTIONS_NOCHECK = Collections.singletonList(null);

  protected String fCode;

  protected int fVersion;

  /**
   * Holds one entry per description element, in document order; the title and usedIn lookups scan
   * the whole list.
   */
  protected List<Description> fDescs = new ArrayList<Description>(3);

  protected String fSkinSetIcon;

  /**
   * Top-level filter roots; a workspace type is accepted when any one root matches.
   */
  protected List<WspTypeFilter> fWspTypeFilters = new ArrayList<WspTypeFilter>();

  /**
   * Holds one skin per generator code; a later skin element with the same generatorCode replaces
   * the earlier one.
   */
  protected Map<String, SkinInPack> fSkinsByGen = new HashMap<String, SkinInPack>();

  /**
   * The pack file name without its extension, set in the constructor.
   */
  protected String fId;

  protected File fFilePack;

  protected File fDirPack;

  /**
   * Builds the pack and then parses skinSet.xml from pDirPack into it. The pooled reader is handed
   * back in the finally block even when parsing fails, and any failure, including a missing file,
   * is rethrown wrapped with the file path.
   */
  public static SkinPack parseSkinPack(File pFilePack, File pDirPack) {
    SkinPack vResult = new SkinPack(pFilePack, pDirPack);
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true);
    File vFile = new File(pDirPack, SKINSETXML_FILENAME);
    try (FileInputStream vIn = new FileInputStream(vFile)) {
      vReader.setContentHandler(vResult.newXmlHandler());
      vReader.parse(new InputSource(vIn));
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Unable to parse skinSet properties in the skinPack : " + vFile);
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
    return vResult;
  }

  protected static class Description {

    protected String fLang;

    protected String fTitle;

    protected String fUsedIn;

    public Description(String pLang, String pTitle, String pUsedIn) {
      fLang = pLang;
      fTitle = pTitle;
      fUsedIn = pUsedIn;
    }

  }

  /**
   * Non-static, so each callback writes straight into the enclosing pack's fields. The stack holds
   * the chain from the current wspTypeFilter root down to the innermost open filter, so each new
   * filter can be attached to the parent on top.
   */
  protected class SkinSetHandler extends DefaultHandler {

    protected Deque<IPredicate<IWspTypeRef>> fFiltersStack = new ArrayDeque<IPredicate<IWspTypeRef>>();

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      // Identity comparisons rely on the parser interning names.
      if (pUri != NS_SKINSET) return;
      if (pLocalName == "skinSet") {
        fCode = pAttributes.getValue("code");
        fVersion = ObjectConverter.getInt(pAttributes.getValue("version"));
        fSkinSetIcon = pAttributes.getValue("icon");
      } else if (pLocalName == "description") {
        fDescs.add(new Description(pAttributes.getValue("xml:lang"), pAttributes.getValue("title"), pAttributes.getValue("usedIn")));
      } else if (pLocalName == "skin") {
        String vGenCode = pAttributes.getValue("generatorCode");
        String vSkinCode = pAttributes.getValue("skinCode");
        String vSrc = pAttributes.getValue("src");
        String vIcon = pAttributes.getValue("icon");
        int vPriority = ObjectConverter.getInt(pAttributes.getValue("priority"));
        // This runs during parsing, so a skin without a skinCode gets the pack code only if the
        // skinSet element came earlier in the document.
        fSkinsByGen.put(vGenCode, new SkinInPack(vSkinCode, vPriority, vIcon, vSrc));
      } else if (pLocalName == "wspTypeFilter") {
        // A wspTypeFilter is a root: it goes into the pack's list and starts the stack, instead of
        // being attached to a parent.
        WspTypeFilter vFilter = new WspTypeFilter(pAttributes.getValue("key"));
        fWspTypeFilters.add(vFilter);
        fFiltersStack.add(vFilter);
      } else if (pLocalName == "rangeVersion") {
        addFilter(new VersionFilter(pAttributes.getValue("minVersion"), pAttributes.getValue("maxVersion")));
      } else if (pLocalName == "matchLang") {
        addFilter(new LangFilter(pAttributes.getValue("langs")));
      } else if (pLocalName == "needOption") {
        addFilter(new WspOptionFilter(pAttributes.getValue("key")));
      } else if (pLocalName == "or") {
        addFilter(new PredicateUtils.PredicateOr<IWspTypeRef>());
      } else if (pLocalName == "not") {
        addFilter(new PredicateUtils.PredicateNot<IWspTypeRef>());
      }
    }

    /**
     * Attaches pNew to the filter on top of the stack, then pushes pNew. A wspTypeFilter or
     * needOption parent collects it as an ANDed sub-condition, a not parent takes it as its single
     * operand, and any other parent, such as or, is cast to List and has it appended.
     * Precondition: each filter element must be nested inside a wspTypeFilter, needOption, or, or
     * not element; with an empty stack, peekLast yields null and the getClass call throws.
     */
    protected void addFilter(IPredicate<IWspTypeRef> pNew) {
      IPredicate<IWspTypeRef> vCurrent = fFiltersStack.peekLast();
      if (vCurrent instanceof WspTypeFilter) {
        ((WspTypeFilter) vCurrent).addFilter(pNew);
      } else if (vCurrent.getClass() == PredicateUtils.PredicateNot.class) {
        ((PredicateUtils.PredicateNot<IWspTypeRef>) vCurrent).setSubPredicate(pNew);
      } else {
        ((List) vCurrent).add(pNew);
      }
      fFiltersStack.add(pNew);

    }

    /**
     * Pops exactly the element names that startElement pushed, keeping the stack aligned with
     * element nesting; other names and other namespaces leave it untouched.
     */
    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (pUri != NS_SKINSET) return;
      if (pLocalName == "wspTypeFilter" || pLocalName == "rangeVersion" || pLocalName == "matchLang" || pLocalName == "needOption" || pLocalName == "or"
          || pLocalName == "not") {
        fFiltersStack.removeLast();
      }
    }
  }

  /**
   * Root filter: the entry's key must equal fKey, and then every sub-filter must match (logical
   * AND). With no sub-filters, the key test alone decides.
   */
  protected static class WspTypeFilter implements IPredicate<IWspTypeRef> {

    protected String fKey;

    protected ArrayList<IPredicate<IWspTypeRef>> fSubFilters;

    public WspTypeFilter(String pKey) {
      fKey = pKey;
    }

    @Override
    public boolean match(IWspTypeRef pEntry) {
      if (!pEntry.getKey().equals(fKey)) return false;
      return matchSubCond(pEntry);
    }

    protected boolean matchSubCond(IWspTypeRef pEntry) {
      // addFilter creates the list lazily, so null means there is no sub-condition.
      if (fSubFilters == null) return true;
      for (IPredicate<IWspTypeRef> vPredicate : fSubFilters) {
        if (!vPredicate.match(pEntry)) return false;
      }
      return true;
    }

    public void addFilter(IPredicate<IWspTypeRef> pChild) {
      if (fSubFilters == null) {
        fSubFilters = new ArrayList<IPredicate<IWspTypeRef>>();
      }
      fSubFilters.add(pChild);
    }

  }

  /**
   * A needOption condition looks for fKey among the entry's options instead of checking the
   * entry's own key, and its child filters are tested against the matching option rather than
   * against the workspace type.
   */
  protected static class WspOptionFilter extends WspTypeFilter {

    public WspOptionFilter(String pKey) {
      super(pKey);
    }

    @Override
    public boolean match(IWspTypeRef pEntry) {
      if (pEntry instanceof IWspTypeInst) {
        List<? extends IWspTypeRef> vOptions = ((IWspTypeInst) pEntry).getOptions();
        // The fake type used by the String overload of isAvailableFor returns this sentinel, so
        // option requirements pass without being checked.
        if (vOptions == WSPOPTIONS_NOCHECK) return true;
        if (vOptions == null) return false;
        // The first option whose key equals fKey decides the result. An option with another key is
        // searched recursively through its own options. Example: for options [A], where A has
        // options [B] and fKey is B, A fails the key test, match(A) finds B, and a true
        // sub-condition result on B makes the whole match true; a false result moves on to the
        // next top-level option.
        for (IWspTypeRef vOption : vOptions) {
          if (vOption.getKey().equals(fKey)) {
            return matchSubCond(vOption);
          } else if (match(vOption)) {
            return true;
          }
        }
      }
      return false;
    }

  }

  protected static class LangFilter implements IPredicate<IWspTypeRef> {

    protected String[] fLangs;

    public LangFilter(String pLangs) {
      this(ObjectConverter.getStringList(pLangs, " "));
    }

    public LangFilter(String[] pLangs) {
      fLangs = pLangs;
    }

    @Override
    public boolean match(IWspTypeRef pEntry) {
      // An entry without a language passes every language filter. Otherwise it passes when
      // LangUtils.is1EqualOrSubCategOf2 accepts it against at least one listed language.
      String vTargetLang = pEntry.getLang();
      if (vTargetLang == null) return true;
      for (String vLang : fLangs) {
        if (LangUtils.is1EqualOrSubCategOf2(vTargetLang, vLang)) return true;
      }
      return false;
    }

  }

  protected static class VersionFilter implements IPredicate<IWspTypeRef> {

    protected ScVersion fMinVersion;

    protected ScVersion fMaxVersion;

    public VersionFilter(String pMinVersion, String pMaxVersion) {
      // A missing minVersion or maxVersion attribute becomes a null bound.
      this(pMinVersion != null ? new ScVersion(pMinVersion) : null, pMaxVersion != null ? new ScVersion(pMaxVersion) : null);
    }

    public VersionFilter(ScVersion pMinVersion, ScVersion pMaxVersion) {
      fMinVersion = pMinVersion;
      fMaxVersion = pMaxVersion;
    }

    @Override
    public boolean match(IWspTypeRef pEntry) {
      ScVersion vVers = pEntry.getVersion();
      // An entry with no version always passes; isContainedIn takes the maximum bound before the
      // minimum.
      if (vVers == null) return true;
      return vVers.isContainedIn(fMaxVersion, fMinVersion);
    }

  }

  /**
   * An inner class, so it can read the pack's fCode and fDirPack. Its paths are relative to the
   * pack directory and are resolved on each call, building a new BlobFile or source node every
   * time.
   */
  protected class SkinInPack {

    protected String fSkinCode;

    protected int fPriority;

    protected String fPathIcon;

    protected String fPathSkin;

    public SkinInPack(String pSkinCode, int pPriority, String pPathIcon, String pPathSkin) {
      // A missing or empty skinCode falls back to the pack code.
      fSkinCode = (pSkinCode == null || pSkinCode.length() == 0) ? fCode : pSkinCode;
      fPriority = pPriority;
      fPathIcon = pPathIcon;
      fPathSkin = pPathSkin;
    }

    public IBlob getIcon() {
      if (fPathIcon == null || fPathIcon.length() == 0) return null;
      return new BlobFile(new File(fDirPack, fPathIcon));
    }

    public ISrcNode getSkinSrc() {
      if (fPathSkin == null || fPathSkin.length() == 0) return null;
      return FsBasicFactory.newNodeFromCanonicalFile(SRCSYSTEM, new File(fDirPack, fPathSkin));
    }

    /**
     * Every skin in a pack shares the pack's title.
     */
    public String getTitle(String pLang) {
      return SkinPack.this.getTitle(pLang);
    }

    public String getOwner() {
      return fCode;
    }

  }

  /**
   * Adapts a SkinInPack to ISkin for one language. The title is resolved once, at construction,
   * while the icon and source are resolved on each call.
   */
  protected static class SkinFromPack implements ISkin {

    protected SkinInPack fSkinInPack;

    protected String fTitle;

    public SkinFromPack(SkinInPack pSkinInPack, String pLang) {
      fSkinInPack = pSkinInPack;
      fTitle = fSkinInPack.getTitle(pLang);
    }

    @Override
    public String getCode() {
      return fSkinInPack.fSkinCode;
    }

    @Override
    public String getTitle() {
      return fTitle;
    }

    @Override
    public IBlob getIcon() {
      return fSkinInPack.getIcon();
    }

    @Override
    public String getOwner() throws Exception {
      return fSkinInPack.getOwner();
    }

    @Override
    public int getPriority() {
      return fSkinInPack.fPriority;
    }

    @Override
    public ISrcNode getSkinSrc() throws Exception {
      return fSkinInPack.getSkinSrc();
    }
  }

  /**
   * A minimal workspace type built from just a key, a language and a version. It has no URI or
   * title, and its options are the NOCHECK sentinel, so any needOption condition passes for it.
   */
  protected static class WspTypeFake implements IWspTypeInst {

    protected String fKey;

    protected String fLang;

    protected ScVersion fVersion;

    public WspTypeFake(String pKey, String pLang, ScVersion pVersion) {
      fKey = pKey;
      fLang = pLang;
      fVersion = pVersion;
    }

    @Override
    public String getUri() {
      return null;
    }

    @Override
    public String getKey() {
      return fKey;
    }

    @Override
    public ScVersion getVersion() {
      return fVersion;
    }

    @Override
    public String getLang() {
      return fLang;
    }

    @Override
    public String getTitle() {
      return null;
    }

    @Override
    public List<? extends IWspTypeRef> getOptions() {
      return WSPOPTIONS_NOCHECK;
    }

    @Override
    public boolean isOption() {
      return false;
    }

  }

  /**
   * Precondition: the file name ends with the extension. The id is the name with its last nine
   * characters cut off, whatever they are; for example, "blue.skinpack" gives "blue".
   */
  public SkinPack(File pFilePack, File pDirPack) {
    fFilePack = pFilePack;
    fDirPack = pDirPack;
    String vName = pFilePack.getName();
    fId = vName.substring(0, vName.length() - SKINPACK_EXT.length());
  }

  public String getSkinPackId() {
    return fId;
  }

  @Override
  public String getSkinSetCode() {
    return fCode;
  }

  @Override
  public int getSkinSetVersion() {
    return fVersion;
  }

  /**
   * Picks the description whose language scores highest against pLang under LangUtils.matchLang.
   * Ties keep the earlier description, entries without a title are skipped, and null is returned
   * when no titled entry scores above -1. Example: scores 1, 3, 3 select the second description.
   */
  @Override
  public String getTitle(String pLang) {
    int vScore = -1;
    String vTitle = null;
    for (Description vDesc : fDescs) {
      int vS = LangUtils.matchLang(pLang, vDesc.fLang);
      if (vS > vScore && vDesc.fTitle != null) {
        vScore = vS;
        vTitle = vDesc.fTitle;
      }
    }
    return vTitle;
  }

  /**
   * Uses the same best-score selection as getTitle, applied to the usedIn values.
   */
  public String getUsedIn(String pLang) {
    int vScore = -1;
    String vUsedIn = null;
    for (Description vDesc : fDescs) {
      int vS = LangUtils.matchLang(pLang, vDesc.fLang);
      if (vS > vScore && vDesc.fUsedIn != null) {
        vScore = vS;
        vUsedIn = vDesc.fUsedIn;
      }
    }
    return vUsedIn;
  }

  /**
   * The pack's own icon wins. Otherwise the first skin with an icon is used, taken in HashMap
   * iteration order rather than document order.
   */
  @Override
  public IBlob getIcon() {
    if (fSkinSetIcon != null && fSkinSetIcon.length() > 0) {
      return new BlobFile(new File(fDirPack, fSkinSetIcon));
    }
    for (SkinInPack vSkin : fSkinsByGen.values()) {
      if (vSkin.fPathIcon != null && vSkin.fPathIcon.length() > 0) {
        return new BlobFile(new File(fDirPack, vSkin.fPathIcon));
      }
    }
    return null;
  }

  @Override
  public ISkin getSkin(IHWorkspace pWsp, String pGenCode) {
    return getSkin(pGenCode, pWsp.getWspType().getLang());
  }

  public ISkin getSkin(String pGenCode, String pLang) {
    SkinInPack vSkinInPack = fSkinsByGen.get(pGenCode);
    if (vSkinInPack == null) return null;
    return new SkinFromPack(vSkinInPack, pLang);
  }

  /**
   * True when at least one root filter matches; a pack with no wspTypeFilter element is available
   * for nothing.
   */
  public boolean isAvailableFor(IWspTypeInst pWspTypeInst) {
    for (IPredicate<IWspTypeRef> vFilter : fWspTypeFilters) {
      if (vFilter.match(pWspTypeInst)) return true;
    }
    return false;
  }

  /**
   * Checks only key, language and version; the fake's sentinel options make any option requirement
   * pass.
   */
  public boolean isAvailableFor(String pWspTypeKey, String pLang, ScVersion pVersion) {
    return isAvailableFor(new WspTypeFake(pWspTypeKey, pLang, pVersion));
  }

  protected SkinSetHandler newXmlHandler() {
    return new SkinSetHandler();
  }

  /**
   * Checks the pack icon and both paths of every skin, throwing ScSecurityError at the first
   * rejected path; parsing does not run this check itself.
   */
  public void checkSecurityPath() {
    checkSecurityUrl(fSkinSetIcon);
    for (SkinInPack vSkin : fSkinsByGen.values()) {
      checkSecurityUrl(vSkin.fPathIcon);
      checkSecurityUrl(vSkin.fPathSkin);
    }
  }

  /** Rejects absolute paths, paths with a scheme or drive letter, and parent traversals. */
  protected void checkSecurityUrl(String pPath) {
    if (pPath == null || pPath.length() == 0) return;
    // These are substring tests, so "a..b.png" is refused as well, while "icons/a.png" passes; a
    // colon anywhere also catches drive prefixes such as "C:".
    if (pPath.charAt(0) == '/' || pPath.indexOf(':') >= 0 || pPath.indexOf("..") >= 0) throw new ScSecurityError("'" + pPath + "'" + " not allowed in path defined in skinPack : " + fCode);
  }

  /**
   * installDate is the pack file's last-modified time in milliseconds, not a value taken from
   * skinSet.xml.
   */
  public void writeJson(IJsonSerializer pJson, String pLang) throws Exception {
    pJson.startObject();
    pJson.key("id").valString(fId);
    pJson.key("skinSetCode").valString(fCode);
    pJson.key("version").valNumber(fVersion);
    pJson.key("title").valString(getTitle(pLang));
    pJson.key("usedIn").valString(getUsedIn(pLang));
    pJson.key("installDate").valNumber(fFilePack.lastModified());
    pJson.endObject();
  }

  /**
   * Equality uses only code and version, so two packs from different files with the same code and
   * version are equal; fId is ignored.
   */
  @Override
  public boolean equals(Object pObj) {
    if (!(pObj instanceof SkinPack)) return false;
    SkinPack vOther = (SkinPack) pObj;
    return fCode.equals(vOther.fCode) && fVersion == vOther.fVersion;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal packs hash alike; every version-0 pack hashes
    // to 0.
    return fCode.hashCode() * fVersion;
  }

}
