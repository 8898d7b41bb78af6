package eu.velvevo.wsp.pack;

import java.nio.file.Path;

import eu.velvevo.commons.syntax.json.IJsonisable;

/**
 * An installed pack.
 */
public interface IPack extends IJsonisable {

  public String getCodePack();

  /**
   * @return the pack file as it was installed, or null.
   */
  public Path getSourceFile();

  /**
   * In milliseconds; PackMgr takes the last-modified time of the pack file.
   */
  public long getInstallDate();
}
