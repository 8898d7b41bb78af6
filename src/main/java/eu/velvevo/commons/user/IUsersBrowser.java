package eu.velvevo.commons.user;

import java.util.Iterator;

/**
 * Lists the users of a user manager (its getAdapted(IUsersBrowser.class)).
 */
public interface IUsersBrowser {

  /**
   * @param pType null for all types.
   * @param pCateg null for all categories.
   * @param pWithDisabled lists the disabled users.
   * @param pWithEnabled lists the enabled users.
   */
  public Iterator<IUser> listUsers(IUser.EUserType pType, String pCateg, boolean pWithDisabled, boolean pWithEnabled);
}
