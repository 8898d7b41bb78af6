package eu.velvevo.wsp.provider;

/**
 * A listener of the changes of the workspace definitions of a provider.
 */
public interface IWspDefListener {

  /**
   * @param pOrder the order given with the listener.
   */
  public void onWspDefEvent(WspDefEvent pEvent, int pOrder);
}
