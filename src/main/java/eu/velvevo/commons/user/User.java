package eu.velvevo.commons.user;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import eu.velvevo.commons.security.IRolesCurrentUser;

/**
 * A user held by UserMgr: its props, among them its account.
 */
public class User implements IUser, IRolesCurrentUser {

  public static final String PROP_isSuperAdmin = "isSuperAdmin";

  /** The roles: a list, or a string of codes separated by spaces. */
  public static final String PROP_roles = "roles";

  /** Key of the category of the user. */
  public static final String PROP_userCateg = "userCateg";

  /**
   * Shared by all Users: stamps are unique in the process and start at 1.
   */
  protected static final AtomicLong sAuthStamps = new AtomicLong();

  protected final Map<String, Object> fProps = new ConcurrentHashMap<String, Object>();

  /** Each User gets its own: an account declared again (UserMgr.putUser) gets a new one. */
  protected final long fAuthStamp = sAuthStamps.incrementAndGet();

  /**
   * The props are copied; the account then overrides any PROP_account among them.
   */
  public User(String pAccount, Map<String, Object> pProps) {
    if (pProps != null) fProps.putAll(pProps);
    fProps.put(PROP_account, pAccount);
  }

  @Override
  public String getAccount() {
    return (String) fProps.get(PROP_account);
  }

  @Override
  public boolean isSuperAdmin() {
    // Only Boolean.TRUE or "true" in any case counts; a missing prop gives "null", so false.
    return Boolean.parseBoolean(String.valueOf(fProps.get(PROP_isSuperAdmin)));
  }

  public long getAuthStamp() {
    return fAuthStamp;
  }

  @Override
  public String checkAuthStamp(Long pAuthStamp) {
    // A null stamp never matches, nor does the stamp of a former User of the same account.
    return pAuthStamp != null && pAuthStamp.longValue() == fAuthStamp ? null : "Account '" + getAccount() + "' changed since its authentication.";
  }

  @Override
  public String getCateg() {
    return (String) fProps.get(PROP_userCateg);
  }

  @Override
  public Collection<String> getUserRoles() {
    Object vRoles = fProps.get(PROP_roles);
    // A collection is returned as stored, not copied.
    if (vRoles instanceof Collection) return (Collection<String>) vRoles;
    // " a  b " gives [a, b]; a blank string gives [""], one empty role.
    return vRoles != null ? Arrays.asList(vRoles.toString().trim().split("\\s+")) : null;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Adapts only to types this object implements, e.g. User.class, on which
    // UserUtils.getAuthStamp relies.
    return pInterface.isInstance(this) ? pInterface.cast(this) : null;
  }

  @Override
  public String toString() {
    return getAccount();
  }
}
