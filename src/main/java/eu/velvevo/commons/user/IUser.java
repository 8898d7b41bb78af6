package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * A user account of a universe.
 */
public interface IUser extends IAdaptable {

  /** Key of the account, in user props and JSON. */
  public static final String PROP_account = "account";

  /** Key of the auth stamp of the account, in session props: see checkAuthStamp. */
  public static final String PROP_authStamp = "authStamp";

  /** Permissions that apply on a user. */
  public static final String PERM_APPLY_ON = "user";

  /** Key of the user type, an EUserType name ("user" by default). */
  public static final String PROP_userType = "userType";

  /** Key of the disabled state ("true" when disabled). */
  public static final String PROP_isDisabled = "isDisabled";

  /**
   * Read by UserMgr.listUsers through ObjectConverter.getEnum; a missing or unknown name counts as
   * user.
   */
  public static enum EUserType {
    user
  }

  /**
   * The key of the user in its manager: UserMgr.renameUsers changes it by building a new user.
   */
  public String getAccount();

  public boolean isSuperAdmin();

  /**
   * @return the category of the user, or null.
   */
  public String getCateg();

  /**
   * @return null when the stamp (from UserUtils.getAuthStamp) is still the one of the account, else
   *         why it is not.
   */
  public String checkAuthStamp(Long pAuthStamp);
}
