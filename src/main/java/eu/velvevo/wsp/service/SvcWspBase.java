/*
 * Base for services that reach a repository through another service. The code of a
 * repository-handler service is read from a service-data value and looked up in the universe, and
 * the repository that handler returns is cached in fRepos. startSvc resolves it eagerly with no
 * dialog, and later calls reuse the cached value.
 */
package eu.velvevo.wsp.service;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.donnee.WDonneeFixe;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.util.List;

public abstract class SvcWspBase extends SvcBase {
  
  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  protected IRepository fRepos = null;
  
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    getRepository(null);
  }
  
  public IRepository getRepository(IDialog pDialog) {
    // Only a call made while nothing is cached does the lookup; after that pDialog is ignored.
    if(fRepos == null) {
      String vCode = null;
      try {
        vCode = fCodeServiceRepos.getString(pDialog, this, null);
        IRepositoryHandler vReposService = (IRepositoryHandler)getUniverse().getService(vCode);
        fRepos = vReposService.getRepository();
      } catch(Exception e) {
        // Any failure here, including a ClassCastException when the named service is not a
        // handler, is rethrown wrapped with both service codes.
        throw LogMgr.wrapMessage(e, "Getting repository in '%1$s' service via '%2$s' service failed.", vCode, this.getSvcCode());
      }
      // fRepos stays null in this case, so the next call tries the lookup again.
      if(fRepos == null) throw LogMgr.newException("Service code '%1$s' defined in service '%2$s' is missing.", vCode, this.getSvcCode());
    }
    return fRepos;
  }

  public void setCodeServiceRepository(IServiceData pCodeServiceRepos) {
    fCodeServiceRepos = pCodeServiceRepos;
  }
  
  /**
   * Replaces any data set earlier with a fixed value that always yields this code.
   */
  public void setReposSvcCode(String pCode) {
    fCodeServiceRepos = new WDonneeFixe();
    ((WDonneeFixe)fCodeServiceRepos).setFixedValue(pCode);
  }

}
