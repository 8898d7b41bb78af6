package eu.velvevo.wsp.res.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;

import java.io.File;

public class Res implements IRes {

  protected final String fLang;
  protected final ScVersion fVersion;
  protected File fLocalFile;

  /**
   * A resource declared by its key, language and version (each may be null): its file is the one
   * of the manager for them.
   */
  public Res(ResMgr pResMgr, String pKey, String pLang, String pVersion) {
    // The version string is parsed here, so the file below is built from the same ScVersion that
    // the resource reports.
    this(pResMgr, pKey, pLang, pVersion != null ? new ScVersion(pVersion) : null, null);
    // Needs fVersion, hence it comes after the delegating call.
    fLocalFile = pResMgr.xGetFolderContentVersion(pKey, pLang, fVersion);
  }

  public Res(ResMgr pResMgr, String pKey, String pLang, ScVersion pVersion, File pLocalFile) {
    fLang = pLang;
    fVersion = pVersion;
    fLocalFile = pLocalFile;
  }

  @Override
  public String getLang() {
    return fLang;
  }

  @Override
  public ScVersion getVersion() {
    return fVersion;
  }

  @Override
  public File getLocalFile() {
    return fLocalFile;
  }
}
