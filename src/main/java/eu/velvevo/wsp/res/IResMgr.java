package eu.velvevo.wsp.res;

import java.util.List;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * Finds the resources of a repository by key, language and version.
 */
public interface IResMgr {

  /**
   * @param pLang null for the resources of no language.
   * @param pMaxVersion the highest version allowed, null for no bound.
   * @param pMinVersion the lowest version allowed, null for no bound.
   * @return the highest version between the bounds, or null.
   */
  public IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion);

  /**
   * @return every version of the key in every language.
   */
  public List<IRes> searchLocalRes(String pKey);
}
