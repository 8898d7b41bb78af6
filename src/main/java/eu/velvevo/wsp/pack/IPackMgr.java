package eu.velvevo.wsp.pack;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import eu.velvevo.commons.util.collections.IPredicate;

/**
 * Installs the packs of a repository.
 */
public interface IPackMgr {

  /**
   * @return null when no pack of that code is installed.
   */
  public IPack getPack(String pCode) throws IOException;

  /**
   * @param pReplace true replaces an installed pack of the same code, false refuses it.
   */
  public IPack installPack(InputStream pStream, boolean pReplace) throws IOException;

  /**
   * PackMgr deletes the pack file; a pack already gone raises no error.
   */
  public void uninstallPack(IPack pPack) throws IOException;

  /**
   * @param pFilter null for all.
   * @return the packs in the order of their codes.
   */
  public List<IPack> listAllPacks(IPredicate<IPack> pFilter) throws IOException;
}
