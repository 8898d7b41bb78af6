/*
 * A reference to a workspace type by key, language and version, each set once in the constructor;
 * cloneList builds fresh references from any list of them.
 */
package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.initapp.ScVersion;

import java.util.ArrayList;
import java.util.List;

public class WspTypeRef implements IWspTypeRef {

  protected final String fKey;

  protected final String fLang;

  protected final ScVersion fVersion;

  public WspTypeRef(String pKey, String pLang, ScVersion pVersion) {
    fKey = pKey;
    fLang = pLang;
    fVersion = pVersion;
  }

  /**
   * @return copies of the references, an empty list for null.
   */
  public static List<IWspTypeRef> cloneList(List<? extends IWspTypeRef> pRefs) {
    // Always a new list, so callers may change it without touching the source; each element is a
    // plain WspTypeRef, so a WspTypeInst in the input loses its options in the copy.
    List<IWspTypeRef> vList = new ArrayList<IWspTypeRef>();
    if (pRefs != null) {
      for (IWspTypeRef vRef : pRefs) vList.add(new WspTypeRef(vRef.getKey(), vRef.getLang(), vRef.getVersion()));
    }
    return vList;
  }

  @Override
  public String getKey() {
    return fKey;
  }

  @Override
  public String getLang() {
    return fLang;
  }

  @Override
  public ScVersion getVersion() {
    return fVersion;
  }
}
