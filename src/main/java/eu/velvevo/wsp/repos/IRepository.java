package eu.velvevo.wsp.repos;

import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

/**
 * A repository: its packs and its resources.
 */
public interface IRepository extends IResMgrHolder {

  public IPackMgr getPackMgr();
}
