package eu.velvevo.wsp.res;

import java.io.File;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * A resource: one version of a key in one language.
 */
public interface IRes {

  /**
   * @return null when no language was asked.
   */
  public String getLang();

  /**
   * May be null: Res accepts a resource declared without a version.
   */
  public ScVersion getVersion();

  /**
   * @return the file (or folder) holding the content, or null.
   */
  public File getLocalFile();
}
