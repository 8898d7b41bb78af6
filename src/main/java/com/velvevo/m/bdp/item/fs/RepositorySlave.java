package com.velvevo.m.bdp.item.fs;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.impl.PackMgrProxied;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IWspHandlerListener;
import eu.velvevo.wsp.repos.WspHandlerEvent;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Le handler d'un repository en mode esclave. Un tel repos utilise les WSP maîtres d'un autre repos.
 */
public class RepositorySlave extends HRepositoryFs2 implements IWspHandlerListener {

  /** Le repository FS maître qui détient les WSP (leur vie est géré par lui). */
  protected HRepositoryFs2   fReposMaster;

  /**
   * Instancie un nouveau repository esclave.
   */
  public RepositorySlave(IUniverse pUniverse) {
    super(pUniverse);
  }

  /**
   * Initialise le repository avec un repository maître, un folder de données et un fournisseur de définition de WSP.
   * 
   * @param pMaster
   *          le repos maître dont les ressources, packs et WSP maîtres sont réutilisés
   * @param pWspProvider
   *          le fournisseur de définitions de WSP
   * @param pInternDataFolder
   *          Le folder des données internes
   * @param pTransfCacheFolder
   *          Le folder où seront compilés les flux ; si vide, un sous-dossier du folder des données internes est utilisé
   */
  public void initRepos(HRepositoryFs2 pMaster, IWspProvider pWspProvider, String pInternDataFolder, String pTransfCacheFolder,
      boolean pModeAllItemsLoaded, boolean pCheckUpdateItems) throws Exception {
    // The resource manager, packs and service loaders are shared with the master. Only the pack
    // manager is proxied, so packs local to this slave can sit on top of the master's.
    fReposMaster = pMaster;
    fResMgr = pMaster.getResMgr();
    // Listeners registered here, on the master and on the provider, are removed in
    // unloadRepository for the first two; the provider listener is not removed there.
    fResMgr.addLocalResListener(this);
    fPackMgr = new PackMgrProxied();
    ((PackMgrProxied) fPackMgr).setSubPackMgr(pMaster.getPackMgr());
    fWspServiceLoaders = pMaster.getWspServiceLoaders();
    fReposMaster.addWspHandlerListener(this);
    fModeAllItemsLoaded = pModeAllItemsLoaded;
    fCheckUpdateItems = pCheckUpdateItems;
    this.fWspProvider = pWspProvider;
    pWspProvider.addWspDefListener(this, 0);

    // A null or empty cache folder falls back to sTransformCachePath under the internal data
    // folder.
    if (pTransfCacheFolder != null && pTransfCacheFolder.length() > 0) {
      fTransfCache = new File(pTransfCacheFolder);
    } else {
      fTransfCache = new File(pInternDataFolder, sTransformCachePath);
    }
    fTransfCache.mkdirs();
    fPrivateData = new File(pInternDataFolder, sPrivateDataPath);
  }

  /**
   * Non autorisé pour un repository esclave : lève toujours une exception.
   */
  @Override
  public void initRepos(String pInternDataFolder, IResMgr pResMgr, IPackMgr pPackMgr, String pSsOfSsFolder, IWspProvider pWspProvider,
      String pTransfCacheFolder, boolean pModeAllItemsLoaded, boolean pCheckUpdateItems) throws Exception {
    // A slave must take its resources, packs and system spaces from a master, so this overload is
    // rejected.
    throw new ScException("Not allowed for a slave repos.");
  }

  /**
   * Ferme le repository. Le référentiel n'est plus disponible ensuite.
   */
  @Override
  public synchronized void unloadRepository() {
    // The parent unload runs first; the listeners on the master are detached afterwards.
    super.unloadRepository();
    fResMgr.removeLocalResListener(this);
    fReposMaster.removeWspHandlerListener(this);
  }

  @Override
  public void onWspHandlerEvent(WspHandlerEvent pEvent) {
    // Only the closed event matters: the slave WSPs that rely on a master that has closed are
    // unloaded.
    if (pEvent.getEventType() == WspHandlerEvent.EWspHandlerEvent.closed) {
      xUnloadWspSlavesOfMaster(pEvent.getWspHandler());
    }
  }

  /**
   * Délègue la récupération du handler maître au repository maître.
   */
  @Override
  protected WspHandlerMaster xGetWspMaster(Supplier<IWspTypeInst> pWspTypeProv) {
    return fReposMaster.xGetWspMaster(pWspTypeProv);
  }

  @Override
  protected int xCleanupWspMasterIfNotUsed(WspHandlerMaster pWspMaster, boolean pForceImmediately) {
    // Returns 0 and frees nothing, because the lifetime of master WSPs belongs to the master
    // repository.
    return 0;
  }

  /**
   * Les WSP maîtres sont gérés par le repository maître : la liste est renvoyée inchangée.
   */
  @Override
  protected ArrayList<WspHandlerMaster> xAddWspMasterToCheckForFree(WspHandler pWspHandler, ArrayList<WspHandlerMaster> pMastersToCheck) {
    return pMastersToCheck;
  }

}
