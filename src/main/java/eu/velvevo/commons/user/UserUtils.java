package eu.velvevo.commons.user;

/**
 * Helpers on users.
 */
public class UserUtils {

  /**
   * @return the auth stamp of the account, or null when it has none.
   */
  public static Long getAuthStamp(IUser pUser) {
    // Only a User carries a stamp; other IUser types give null, which User.checkAuthStamp never
    // accepts.
    User vUser = pUser.getAdapted(User.class);
    return vUser != null ? vUser.getAuthStamp() : null;
  }
}
