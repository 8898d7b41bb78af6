package eu.velvevo.commons.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users of a universe, held in memory. The anonymous user, when allowed, is one of them.
 */
public class UserMgr implements IUserMgr {

  public static final String ACCOUNT_anonymous = "anonymous";

  protected final Map<String, IUser> fUsers = new ConcurrentHashMap<String, IUser>();

  protected String fAnonymousAccount = ACCOUNT_anonymous;

  public UserMgr() {
    fUsers.put(ACCOUNT_anonymous, new User(ACCOUNT_anonymous, null));
  }

  @Override
  public IUser getAnonymousUser() {
    return fAnonymousAccount != null ? fUsers.get(fAnonymousAccount) : null;
  }

  @Override
  public IUser getUser(String pAccount) {
    return pAccount != null ? fUsers.get(pAccount) : null;
  }

  /**
   * Adds the user, or replaces the one of the same account.
   */
  public void putUser(IUser pUser) {
    fUsers.put(pUser.getAccount(), pUser);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return pInterface.isInstance(this) ? pInterface.cast(this) : null;
  }
}
