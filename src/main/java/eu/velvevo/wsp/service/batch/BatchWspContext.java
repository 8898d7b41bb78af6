package eu.velvevo.wsp.service.batch;

import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * The context of a batch whose service names a repository: its tasks work on that repository.
 */
public class BatchWspContext extends BatchContext {

  protected final String fReposSvcCode;

  public BatchWspContext(String pReposSvcCode) {
    fReposSvcCode = pReposSvcCode;
  }

  public IRepository getRepository() {
    // Looked up on each call, so the service must be declared in the universe and must implement
    // IRepositoryHandler.
    return ((IRepositoryHandler) getUniverse().getService(fReposSvcCode)).getRepository();
  }
}
