package eu.velvevo.wsp.res.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Resources in folders under the root: "&lt;key&gt;/&lt;lang&gt;/&lt;version&gt;", where the
 * version is a file or a folder (its content) and the language of no language is the folder
 * "neutral". What is not found here is searched in the sub manager, if any.
 */
public class ResMgr implements IResMgr {

  public static final String LANG_neutral = "neutral";

  /**
   * Name of the folder of the root that holds the contents; null: the root itself.
   */
  protected String fFileNameData = null;

  protected File fRootUpdates;

  /** The root of the contents. */
  protected File fRootUpdatesData;

  protected IResMgr fSubResMgr;

  public void initMgr(File pRootUpdates) throws Exception {
    fRootUpdates = pRootUpdates;
    // Versions are listed under fRootUpdates, but content files are built under fRootUpdatesData,
    // which is the same folder unless fFileNameData is set.
    fRootUpdatesData = fFileNameData != null ? new File(pRootUpdates, fFileNameData) : pRootUpdates;
  }

  public void setSubResMgr(IResMgr pSubResMgr) {
    fSubResMgr = pSubResMgr;
  }

  @Override
  public IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    ScVersion vFound = null;
    // The versions come sorted ascending, so the last one within the bounds is the highest.
    for (ScVersion vVersion : xListVersions(new File(new File(fRootUpdates, pKey), xGetLang(pLang)))) {
      if (vVersion.isContainedIn(pMaxVersion, pMinVersion)) vFound = vVersion;
    }
    if (vFound != null) return new Res(this, pKey, pLang, vFound, xGetFolderContentVersion(pKey, pLang, vFound));
    // The sub manager is asked only when no local version is within the bounds.
    return fSubResMgr != null ? fSubResMgr.searchLocalRes(pKey, pLang, pMaxVersion, pMinVersion) : null;
  }

  /**
   * The versions by language, both in order.
   */
  @Override
  public List<IRes> searchLocalRes(String pKey) {
    List<IRes> vResult = new ArrayList<IRes>();
    File[] vLangs = new File(fRootUpdates, pKey).listFiles();
    if (vLangs != null) {
      // Language folders are sorted by path name. getLang then gives the folder name, "neutral"
      // included.
      Arrays.sort(vLangs);
      for (File vLang : vLangs) {
        for (ScVersion vVersion : xListVersions(vLang)) {
          vResult.add(new Res(this, pKey, vLang.getName(), vVersion, xGetFolderContentVersion(pKey, vLang.getName(), vVersion)));
        }
      }
    }
    // Local and sub results are never merged: the sub manager answers only for a key with no local
    // version.
    if (vResult.isEmpty() && fSubResMgr != null) return fSubResMgr.searchLocalRes(pKey);
    return vResult;
  }

  /**
   * @return the versions of a language folder, in order; none when it is missing.
   */
  protected List<ScVersion> xListVersions(File pFolderLang) {
    List<ScVersion> vVersions = new ArrayList<ScVersion>();
    // list() gives null when the folder is missing or unreadable. Every entry name is parsed as a
    // version.
    String[] vNames = pFolderLang.list();
    if (vNames != null) {
      for (String vName : vNames) vVersions.add(new ScVersion(vName));
      Collections.sort(vVersions);
    }
    return vVersions;
  }

  protected File xGetFolderContentVersion(String pKey, String pLang, ScVersion pVersion) {
    return new File(fRootUpdatesData, pKey + "/" + xGetLang(pLang) + "/" + pVersion);
  }

  /**
   * @return the folder name of the language.
   */
  protected String xGetLang(String pLang) {
    // null and "" both map to the folder "neutral".
    return pLang != null && pLang.length() > 0 ? pLang : LANG_neutral;
  }
}
