package eu.velvevo.commons.user;

/**
 * Renames the accounts of the users of a user manager (its getAdapted(IUsersRenamable.class)).
 */
public interface IUsersRenamable {

  /**
   * UserMgr asks once for each account it holds; a null answer leaves that user untouched.
   */
  public static interface IUsersRenamingPlan {

    /**
     * @return the new account, or null to keep the account.
     */
    public String getNewAccount(String pOldAccount);
  }

  public void renameUsers(IUsersRenamingPlan pPlan);
}
