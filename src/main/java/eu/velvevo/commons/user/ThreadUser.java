package eu.velvevo.commons.user;

/**
 * The user on whose behalf the current thread works.
 */
public class ThreadUser {

  protected static final ThreadLocal<IUser> sUser = new ThreadLocal<IUser>();

  public static IUser getUser() {
    return sUser.get();
  }

  /**
   * Null removes the value instead of storing null, so a reused thread keeps no entry of an
   * earlier task.
   */
  public static void setUser(IUser pUser) {
    if (pUser == null) sUser.remove();
    else sUser.set(pUser);
  }
}
