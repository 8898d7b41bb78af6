/*
 * A service that is its own repository. It holds a pack manager given at construction, plus a
 * resource manager and a workspace provider set afterwards. getWsp asks the provider for a
 * definition on each call and caches one HWorkspaceFs per code, replacing it when the provider
 * returns a different definition object.
 */
package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.res.IResMgr;

import java.util.HashMap;
import java.util.Map;

/**
 * The service that holds a repository, for the services that name it (see SvcWspBase); it is
 * the repository itself. A workspace is the same object as long as its definition is.
 */
public class SvcRepository extends SvcBase implements IRepositoryHandler, IRepository {

  protected final IPackMgr fPackMgr;

  protected IResMgr fResMgr;

  protected IWspProvider fWspProvider;

  /**
   * Read and written only inside getWsp, under this map's own monitor.
   */
  protected final Map<String, IHWorkspace> fWsps = new HashMap<String, IHWorkspace>();

  public SvcRepository(IPackMgr pPackMgr) {
    fPackMgr = pPackMgr;
  }

  @Override
  public IRepository getRepository() {
    return this;
  }

  @Override
  public IPackMgr getPackMgr() {
    return fPackMgr;
  }

  @Override
  public IResMgr getResMgr() {
    return fResMgr;
  }

  public void setResMgr(IResMgr pResMgr) {
    fResMgr = pResMgr;
  }

  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;
  }

  public void setWspProvider(IWspProvider pWspProvider) throws Exception {
    fWspProvider = pWspProvider;
    // The provider is stored before initProvider runs, so during initialization it can already
    // reach itself through this repository's getWspProvider.
    pWspProvider.initProvider(this);
  }

  @Override
  public IHWorkspace getWsp(String pWspCode, boolean pLoad) {
    IWspDefinition vDef = fWspProvider != null ? fWspProvider.getWspDefinition(pWspCode) : null;
    if (vDef == null) return null;
    synchronized (fWsps) {
      IHWorkspace vWsp = fWsps.get(pWspCode);
      // Definitions are compared by identity. A new definition object for the same code gives a
      // new workspace; the same object keeps the cached one.
      if (vWsp == null || vWsp.getWspDefinition() != vDef) fWsps.put(pWspCode, vWsp = new HWorkspaceFs(vDef));
      return vWsp;
    }
  }

  /**
   * The repository answers no dialog.
   */
  @Override
  public ISvcDialog newDialog() {
    return null;
  }
}
