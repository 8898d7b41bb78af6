package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * A reference to a workspace type, or to one of its options: a key, a language and a version.
 */
public interface IWspTypeRef {

  public String getKey();

  public String getLang();

  /**
   * May be null: WspMeta.xParseRef gives null when no version is written.
   */
  public ScVersion getVersion();
}
