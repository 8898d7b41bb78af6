package eu.velvevo.commons.user;

/**
 * What gives a user manager, such as a service.
 */
public interface IUserMgrHandler {

  public IUserMgr getUserMgr();
}
