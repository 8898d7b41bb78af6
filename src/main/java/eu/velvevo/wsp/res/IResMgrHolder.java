package eu.velvevo.wsp.res;

/**
 * Holds a resource manager.
 */
public interface IResMgrHolder {

  /**
   * The manager through which this holder's resources are searched.
   */
  public IResMgr getResMgr();
}
