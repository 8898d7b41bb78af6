package eu.velvevo.core.service.usermgr;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

/**
 * Gives the user manager of the universe to the tasks that manage users (userMgrSvcCd).
 */
public class SvcUserMgr extends SvcBase implements IUserMgrHandler {

  @Override
  public IUserMgr getUserMgr() {
    // This uses the universe's own user manager, so the users declared in the universe config are
    // the ones managed.
    return getUniverse().getUserMgr();
  }

  /**
   * No dialog: the users are managed by batch tasks.
   */
  @Override
  public ISvcDialog newDialog() {
    // Any attempt to open a dialog on this service fails.
    throw LogMgr.newException("Service '%s' has no dialog.", getSvcCode());
  }
}
