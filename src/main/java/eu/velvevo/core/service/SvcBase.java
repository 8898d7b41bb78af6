/*
 * Gives a service its code and its universe. declareInUniverse stores both, then registers the
 * service with the universe under that code. getSvcCode and getSvcUrn both return that code, and
 * the lifecycle hooks do nothing, so a subclass overrides only the ones it needs.
 */
package eu.velvevo.core.service;

import java.util.List;

import eu.velvevo.core.universe.IUniverse;

/**
 * Base of the services: a code in a universe.
 */
public abstract class SvcBase implements IService {

  protected String fCode;

  protected IUniverse.IUniverseInternal fUniverse;

  /**
   * Declares this service in the universe under the code.
   */
  public SvcBase declareInUniverse(IUniverse.IUniverseInternal pUniverse, String pCode) {
    fUniverse = pUniverse;
    fCode = pCode;
    pUniverse.declareService(pCode, this);
    return this;
  }

  @Override
  public String getSvcCode() {
    return fCode;
  }

  @Override
  public String getSvcUrn() {
    // The URL name is the code itself unless a subclass overrides this.
    return fCode;
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  @Override
  public abstract ISvcDialog newDialog();

  @Override
  public void initAndLinkSvcs() {
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
  }
}
