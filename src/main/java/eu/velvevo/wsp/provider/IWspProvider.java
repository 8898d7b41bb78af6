package eu.velvevo.wsp.provider;

import eu.velvevo.wsp.repos.IRepository;

/**
 * Gives the workspaces of a repository and tells their changes to its listeners.
 */
public interface IWspProvider {

  /**
   * Called by the repository that holds the provider, before any other call.
   */
  public void initProvider(IRepository pRepository) throws Exception;

  /**
   * @return null for an unknown code.
   */
  public IWspDefinition getWspDefinition(String pWspCode);

  /**
   * The listeners get the events in the order of pOrder, lowest first.
   */
  public void addWspDefListener(IWspDefListener pListener, int pOrder);
}
