package eu.velvevo.wsp.repos;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.res.IResMgr;

/**
 * The service that holds a repository, for the services that name it (see SvcWspBase); it is
 * the repository itself.
 */
public class SvcRepository extends SvcBase implements IRepositoryHandler, IRepository {

  protected final IPackMgr fPackMgr;

  protected IResMgr fResMgr;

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

  /**
   * The repository answers no dialog.
   */
  @Override
  public ISvcDialog newDialog() {
    return null;
  }
}
