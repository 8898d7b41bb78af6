/*
 * Resource manager that ignores versions and reports every resource it finds as version 0.0.0.
 * initMgr first builds fDelocalizedRes, a map from resource keys to paths, and then calls the
 * parent initialisation. Both searchLocalRes methods and xGetFolderContentVersion check that map
 * first. Mapped paths have system properties expanded. Lookups otherwise fall back to a
 * key/language folder layout under fRootUpdates. setDelocalizedRes can replace the map.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.res.IRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ResMgrNoVersions extends ResMgr{

  /**
   * Extension des fichiers de propriétés des ressources : par défaut c'est ".properties".
   */
  public static String sDelocalizedResExtension = ".properties";

 /**
   * Chemin du fichier de propriétés des ressources, relatif à la racine des ressources.
   */
  public static String sDelocalizedResPropsPath = "delocalizedRes.properties";
  /**
   * Version utilisée dans le cadre du {@link ResMgrNoVersions}.
   */
  protected static final ScVersion VERSION_0_0_0   = new ScVersion("0.0.0").lock();

  /**
   * Propriétés associant les clés des ressources dé-localisées à leur chemin.
   */
  protected Properties fDelocalizedRes = null;

  @Override
  public void initMgr(final File pRootUpdates) throws Exception {
    fFileNameData = null;
    InputStream vIn = null;
    try {
      // If the root cannot be read, fDelocalizedRes keeps its current value, which is null on a
      // new instance.
      if (pRootUpdates.canRead()) {
        File vPropsFile = new File(pRootUpdates, sDelocalizedResPropsPath);
        // When the dedicated properties file exists, it is the only source of the map, and the
        // other properties files in the root are not read.
        if (vPropsFile.canRead() && vPropsFile.isFile()) {
          try {
            fDelocalizedRes = new Properties();
            vIn = new FileInputStream(vPropsFile);
            fDelocalizedRes.load(vIn);
          } catch (Exception e) {
            // A failure clears the whole map, so a partly loaded file is never used for lookups.
            fDelocalizedRes = null;
            LogMgr.publishException(e, "Echec à la lecture du fichier " + vPropsFile);
          } finally {
            if (vIn != null) {
              try {
                vIn.close();
              } catch (Throwable e) {
                LogMgr.publishException(e);
              }
            }
          }
        } else {
          // listFiles returns null if the root is not a directory or cannot be listed, and the map
          // is then left unchanged.
          File[] vList = pRootUpdates.listFiles();
          if (vList != null) {
            fDelocalizedRes = new Properties();
            for (int i = 0; i < vList.length; i++) {
              File vF = vList[i];
              // With the default extension, both "a.properties" and "b.properties" in the root are
              // merged. Because putAll overwrites, a key found in two files keeps the value from
              // whichever file comes later, and listFiles gives no guaranteed order.
              if (vF.getName().endsWith(sDelocalizedResExtension) && vF.isFile() && vF.canRead()) {
                try {
                  Properties vProps = new Properties();
                  vIn = new FileInputStream(vF);
                  vProps.load(vIn);
                  fDelocalizedRes.putAll(vProps);
                } catch (Exception e) {
                  // A file that fails to load is only logged and skipped, and the entries already
                  // merged are kept.
                  LogMgr.publishException(e, "Echec à la lecture du fichier " + vF);
                } finally {
                  if (vIn != null) {
                    try {
                      vIn.close();
                    } catch (Throwable e) {
                      LogMgr.publishException(e);
                    }
                  }
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      fDelocalizedRes = null;
      LogMgr.publishException(e, "Echec à la lecture du fichier / dossier :" + pRootUpdates);
    }
    // This runs after the map step whether that step succeeded, failed or was skipped.
    super.initMgr(pRootUpdates);
  }

  @Override
  public IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    File vFolderRes = null;
    // pLang and both version bounds play no part in choosing a mapped path, which points straight
    // at the content. A mapped path that does not exist falls through to the folder layout.
    if (fDelocalizedRes != null) {
      String vPath = fDelocalizedRes.getProperty(pKey);
      if (vPath != null) {
        vFolderRes = new File(SystemPropsParser.replaceProps(vPath));
        if (vFolderRes.exists()) {
          return new Res(this, pKey, pLang, VERSION_0_0_0, vFolderRes);
        } else {
          vFolderRes = null;
        }
      }
    }
    vFolderRes = new File(fRootUpdates, pKey);
    if (vFolderRes.exists()) {
      // For example, key "icons" resolves to fRootUpdates/icons/ followed by the folder name that
      // xGetLang returns for pLang. The Res is returned only if that folder exists.
      File vFolderLang = new File(vFolderRes, xGetLang(pLang));
      if (vFolderLang.exists()) {
        return new Res(this, pKey, pLang, VERSION_0_0_0, vFolderLang);
      }
    }
    return null;
  }

  @Override
  public List<IRes> searchLocalRes(String pKey) {
    List<IRes> vResult = new ArrayList<IRes>();
    File vFolderRes = null;
    if (fDelocalizedRes != null) {
      String vPath = fDelocalizedRes.getProperty(pKey);
      if (vPath != null) {
        vFolderRes = new File(SystemPropsParser.replaceProps(vPath));
        if (vFolderRes.exists()) {
          // A delocalized resource yields a single Res with a null language.
          vResult.add(new Res(this, pKey, null, VERSION_0_0_0, vFolderRes));
          return vResult;
        }
      }
    }
    vFolderRes = new File(fRootUpdates, pKey);
    if (vFolderRes.isDirectory()) {
      // Each entry under the key's folder becomes a Res, with its file name used as the language.
      // If the key's folder is absent, the result is an empty list.
      File[] vLangs = vFolderRes.listFiles();
      for (int i = 0; i < vLangs.length; i++) {
        String vLang = vLangs[i].getName();
        vResult.add(new Res(this, pKey, vLang, VERSION_0_0_0, vLangs[i]));
      }
    }
    return vResult;
  }

  public Properties getDelocalizedRes() {
    return fDelocalizedRes;
  }

  public void setDelocalizedRes(Properties pDelocalizedRes) {
    fDelocalizedRes = pDelocalizedRes;
  }

  @Override
  protected File xGetFolderContentVersion(String pKey, String pLang, ScVersion pVersion) {
    // Unlike searchLocalRes, the mapped path is returned without checking that it exists. The
    // fallback uses pLang as given, not xGetLang(pLang), and pVersion is never used.
    if (fDelocalizedRes != null) {
      String vPath = fDelocalizedRes.getProperty(pKey);
      if (vPath != null) {
        return new File(SystemPropsParser.replaceProps(vPath));
      }
    }
    return new File(fRootUpdatesData, pKey + "/" + pLang);
  }

}
