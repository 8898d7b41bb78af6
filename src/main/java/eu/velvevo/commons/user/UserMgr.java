/*
 * Keeps the users in a concurrent map keyed by account, starting with an "anonymous" user. Nothing
 * changes a stored User in place: updateUser and renameUsers build a new User from the merged
 * props and put it in the map, so each change gives the account a new auth stamp and stamps taken
 * before no longer pass checkAuthStamp. listUsers filters on type, category and disabled state
 * read from User props.
 */
package eu.velvevo.commons.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.commons.util.coder.ObjectConverter;

/**
 * The users of a universe, held in memory. The anonymous user, when allowed, is one of them. It
 * updates, lists and renames its users itself (getAdapted).
 */
public class UserMgr implements IUserMgr, IUsersUpdater, IUsersBrowser, IUsersRenamable {

  public static final String ACCOUNT_anonymous = "anonymous";

  protected final Map<String, IUser> fUsers = new ConcurrentHashMap<String, IUser>();

  /**
   * getAnonymousUser returns null while this is null.
   */
  protected String fAnonymousAccount = ACCOUNT_anonymous;

  public UserMgr() {
    fUsers.put(ACCOUNT_anonymous, new User(ACCOUNT_anonymous, null));
  }

  @Override
  public IUser getAnonymousUser() {
    // The null checks here and in getUser are needed because ConcurrentHashMap.get(null) throws a
    // NullPointerException.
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
  public void updateUser(String pAccount, Map<String, Object> pProps) {
    Map<String, Object> vProps = new HashMap<String, Object>();
    IUser vUser = fUsers.get(pAccount);
    // A user that is not a User brings no props, so only pProps survive.
    if (vUser instanceof User) vProps.putAll(((User) vUser).fProps);
    // Given props override the old ones, e.g. roles "x" plus {roles: "y"} gives roles "y"; pProps
    // must not be null.
    vProps.putAll(pProps);
    putUser(new User(pAccount, vProps));
  }

  @Override
  public void deleteUser(String pAccount) {
    fUsers.remove(pAccount);
  }

  @Override
  public Iterator<IUser> listUsers(IUser.EUserType pType, String pCateg, boolean pWithDisabled, boolean pWithEnabled) {
    List<IUser> vUsers = new ArrayList<IUser>();
    for (IUser vUser : fUsers.values()) {
      // A user that is not a User is seen with empty props, so it counts as type user and enabled.
      Map<String, Object> vProps = vUser instanceof User ? ((User) vUser).fProps : new HashMap<String, Object>();
      // A missing or unknown userType reads as EUserType.user; the constant is compared by
      // identity.
      if (pType != null && pType != ObjectConverter.getEnum(vProps.get(IUser.PROP_userType), IUser.EUserType.class, IUser.EUserType.user)) continue;
      if (pCateg != null && !pCateg.equals(vUser.getCateg())) continue;
      // Disabled only when the prop reads "true" in any case, e.g. "TRUE"; such a user is listed
      // only with pWithDisabled.
      if (Boolean.parseBoolean(String.valueOf(vProps.get(IUser.PROP_isDisabled))) ? pWithDisabled : pWithEnabled) vUsers.add(vUser);
    }
    return vUsers.iterator();
  }

  /**
   * A new account that is already used replaces that user.
   */
  @Override
  public void renameUsers(IUsersRenamingPlan pPlan) {
    // Iterates a copy so the removals and puts below do not change the iteration.
    for (IUser vUser : new ArrayList<IUser>(fUsers.values())) {
      String vNewAccount = pPlan.getNewAccount(vUser.getAccount());
      if (vNewAccount != null && vUser instanceof User) {
        fUsers.remove(vUser.getAccount());
        // The User constructor puts the new account over the copied props.
        putUser(new User(vNewAccount, ((User) vUser).fProps));
      }
    }
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return pInterface.isInstance(this) ? pInterface.cast(this) : null;
  }
}
