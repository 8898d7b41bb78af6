package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * The users of a universe.
 */
public interface IUserMgr extends IAdaptable {

  /**
   * @return the user of requests without authentication, or null when they are refused.
   */
  public IUser getAnonymousUser();

  /**
   * UserMgr returns null for a null account, as for an unknown one.
   */
  public IUser getUser(String pAccount);
}
