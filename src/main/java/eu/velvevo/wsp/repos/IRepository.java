package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.res.IResMgrHolder;

/**
 * A repository: its packs, its resources and its workspaces.
 */
public interface IRepository extends IResMgrHolder {

  /**
   * In SvcRepository this is the manager given at construction, fixed for its life.
   */
  public IPackMgr getPackMgr();

  /**
   * @return the provider of the workspaces, null when the repository has none.
   */
  public IWspProvider getWspProvider();

  /**
   * @param pLoad true to load the workspace if it is not yet; the workspaces here are always loaded.
   * @return null for an unknown code.
   */
  public IHWorkspace getWsp(String pWspCode, boolean pLoad);

  public IUniverse getUniverse();
}
