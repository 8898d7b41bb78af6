package eu.velvevo.commons.user;

import java.util.Map;

/**
 * Creates, updates and deletes the users of a user manager (its getAdapted(IUsersUpdater.class)).
 */
public interface IUsersUpdater {

  /**
   * Creates the user of that account with the props, or adds the props to the existing one.
   */
  public void updateUser(String pAccount, Map<String, Object> pProps);

  /**
   * In UserMgr, an account that is not there is ignored.
   */
  public void deleteUser(String pAccount);
}
