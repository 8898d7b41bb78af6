package eu.velvevo.core.universe;

import java.util.Collection;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;

/**
 * A universe: its services, exec frames, users and permissions.
 */
public interface IUniverse {

  /** Event fired when the server stops, before the services stop. */
  public static final String EVENT_beforeStopServices = "beforeStopServices";

  public String getUniverseCode();

  /**
   * Returns null when no service has that code.
   */
  public IService getService(String pCode);

  public Collection<IService> getServices();

  public IExecFrame getExecFrame(String pCode);

  public Collection<IExecFrame> getExecFrames();

  public IUserMgr getUserMgr();

  /**
   * Returns the user declared with this account in the universe's user manager.
   */
  public IUser getUser(String pAccount);

  public PermissionMgr getPermissionMgr();

  public ExtPoints getExtPoints();

  /**
   * @return true when the user of the current thread holds the permission.
   */
  public boolean hasPermission(IPermission pPerm);

  /**
   * Throws when the user of the current thread does not hold the permission.
   */
  public void checkPermission(IPermission pPerm);

  /**
   * Called at the start of the current thread's work for this universe; endThreadSession closes
   * it.
   */
  public void startThreadSession();

  /**
   * Ends the work of the current thread for this universe: its thread user is cleared.
   */
  public void endThreadSession();

  /**
   * Hands the activity to the activity logger of the universe, if it has one.
   */
  public void logActivity(IActLogType pType, Object... pProps);

  /**
   * The side of a universe that its loaders and parts use.
   */
  public static interface IUniverseInternal extends IUniverse {

    /**
     * The code must not be null. A later declaration at the same code replaces the earlier one.
     */
    public void declareService(String pCode, IService pService);

    public void declareExecFrame(IExecFrame pExecFrame);

    /**
     * The listener is called for each firing of the event, in the order listeners were added.
     */
    public void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener);

    /**
     * Without an activity logger, logActivity does nothing.
     */
    public void setActLogger(IActLogger pActLogger);
  }
}
