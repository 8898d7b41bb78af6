package eu.velvevo.core.service;

import java.util.List;

import eu.velvevo.core.universe.IUniverse;

/**
 * A service of a universe: it answers dialogs.
 */
public interface IService {

  /**
   * A step that a service leaves to run once the services of the universe have started or
   * stopped.
   */
  public static interface ISvcCycleChainedStep {
  }

  public String getSvcCode();

  /**
   * The name of the service in URLs.
   */
  public String getSvcUrn();

  public IUniverse getUniverse();

  public ISvcDialog newDialog();

  /**
   * Called once every service of the universe is loaded.
   */
  public void initAndLinkSvcs();

  /**
   * The service may add steps to pNextSteps, to run once every service of the universe has
   * started.
   */
  public void startSvc(List<ISvcCycleChainedStep> pNextSteps);

  /**
   * Same as startSvc, with steps that run once the services have stopped.
   */
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps);
}
