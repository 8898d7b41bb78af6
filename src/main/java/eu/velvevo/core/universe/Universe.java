/*
 * Holds one universe's services and exec frames in insertion-ordered synchronized maps, its user
 * manager, extension points and event listeners. Permission checks read the current thread's user:
 * super-admins pass, and other users pass only through their roles as checked by the extension
 * points. startServices calls initAndLinkSvcs on every service before any startSvc. stopServices
 * fires beforeStopServices to listeners before stopping each service. Activity is logged only once
 * an activity logger has been set.
 */
package eu.velvevo.core.universe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserMgr;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;

/**
 * A universe loaded by UniverseLoader. Its services start once it is loaded and stop when the
 * server stops.
 */
public class Universe implements IUniverse.IUniverseInternal {

  protected final String fCode;

  /**
   * Declaration order is kept and followed by startServices and stopServices. Redeclaring a code
   * replaces the service but keeps its first position.
   */
  protected final Map<String, IService> fServices = Collections.synchronizedMap(new LinkedHashMap<String, IService>());

  protected final Map<String, IExecFrame> fExecFrames = Collections.synchronizedMap(new LinkedHashMap<String, IExecFrame>());

  protected final UserMgr fUserMgr = new UserMgr();

  protected final ExtPoints fExtPoints = new ExtPoints();

  protected final Map<String, SecuredBag<IUnivEventListener>> fListeners = new ConcurrentHashMap<String, SecuredBag<IUnivEventListener>>();

  protected IActLogger fActLogger;

  public Universe(String pCode) {
    fCode = pCode;
  }

  @Override
  public String getUniverseCode() {
    return fCode;
  }

  @Override
  public IService getService(String pCode) {
    return pCode != null ? fServices.get(pCode) : null;
  }

  @Override
  public Collection<IService> getServices() {
    synchronized (fServices) {
      // Iterating a synchronized map's view needs its lock, so a copy is taken under it, and
      // callers can loop over it while services are still declared.
      return new ArrayList<IService>(fServices.values());
    }
  }

  @Override
  public void declareService(String pCode, IService pService) {
    // Only the code is checked, so a null service can still be stored.
    if (pCode == null) throw new ScException("A service has no code in universe '" + fCode + "'.");
    fServices.put(pCode, pService);
  }

  @Override
  public IExecFrame getExecFrame(String pCode) {
    return pCode != null ? fExecFrames.get(pCode) : null;
  }

  @Override
  public Collection<IExecFrame> getExecFrames() {
    synchronized (fExecFrames) {
      return new ArrayList<IExecFrame>(fExecFrames.values());
    }
  }

  @Override
  public void declareExecFrame(IExecFrame pExecFrame) {
    // Keyed by the frame's own code, so a second frame with the same code replaces the first.
    fExecFrames.put(pExecFrame.getCode(), pExecFrame);
  }

  @Override
  public UserMgr getUserMgr() {
    return fUserMgr;
  }

  @Override
  public IUser getUser(String pAccount) {
    return fUserMgr.getUser(pAccount);
  }

  @Override
  public PermissionMgr getPermissionMgr() {
    // Every universe returns the same global permission manager.
    return PermissionMgr.GLOBAL;
  }

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  @Override
  public boolean hasPermission(IPermission pPerm) {
    IUser vUser = ThreadUser.getUser();
    // With no thread user, such as after endThreadSession, every permission is denied.
    if (vUser == null) return false;
    if (vUser.isSuperAdmin()) return true;
    // A user who is not a super-admin and has no IRolesCurrentUser adapter is denied.
    IRolesCurrentUser vRoles = vUser.getAdapted(IRolesCurrentUser.class);
    return vRoles != null && fExtPoints.hasPermission(pPerm, RolesSet.getRoles(vRoles));
  }

  @Override
  public void checkPermission(IPermission pPerm) {
    if (!hasPermission(pPerm)) throw LogMgr.newException("Permission '%s' denied to '%s'.", pPerm, ThreadUser.getUser());
  }

  /**
   * Does nothing, and only endThreadSession touches the thread user.
   */
  @Override
  public void startThreadSession() {
  }

  @Override
  public void endThreadSession() {
    // Clears the thread user so that later work on the same thread does not act as this user.
    ThreadUser.setUser(null);
  }

  @Override
  public void setActLogger(IActLogger pActLogger) {
    fActLogger = pActLogger;
  }

  @Override
  public void logActivity(IActLogType pType, Object... pProps) {
    // Without a logger the activity is dropped silently.
    if (fActLogger != null) fActLogger.logActivity(pType, pProps);
  }

  @Override
  public void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener) {
    // computeIfAbsent creates one bag per event code atomically, so concurrent registrations for a
    // new code share it.
    fListeners.computeIfAbsent(pCodeEvent, k -> new SecuredBag<IUnivEventListener>()).add(pListener);
  }

  public void fireUniverseEvent(String pCodeEvent, Object pFrom, Object... pOptions) {
    SecuredBag<IUnivEventListener> vListeners = fListeners.get(pCodeEvent);
    if (vListeners == null) return;
    // Each listener's exception is published, and the remaining listeners still run.
    for (IUnivEventListener vListener : vListeners.asFrozenList()) {
      try {
        vListener.onUniverseEvent(pCodeEvent, pFrom, this, pOptions);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * Links then starts the services, in their order of declaration.
   */
  public void startServices() {
    // Every service is initialized and linked before any starts, so a service can link to one
    // declared after it.
    for (IService vSvc : getServices()) vSvc.initAndLinkSvcs();
    List<IService.ISvcCycleChainedStep> vNextSteps = new ArrayList<IService.ISvcCycleChainedStep>();
    // One list of next steps is passed to every startSvc call in turn. A start failure propagates
    // and the remaining services do not start.
    for (IService vSvc : getServices()) vSvc.startSvc(vNextSteps);
  }

  /**
   * Fires "beforeStopServices", then stops the services.
   */
  public void stopServices() {
    // Listeners run before any service stops.
    fireUniverseEvent(EVENT_beforeStopServices, this);
    List<IService.ISvcCycleChainedStep> vNextSteps = new ArrayList<IService.ISvcCycleChainedStep>();
    for (IService vSvc : getServices()) {
      try {
        vSvc.stopSvc(vNextSteps);
      } catch (Exception e) {
        // A failing service is logged, and the loop goes on to stop the rest.
        LogMgr.publishException(e, "Stopping service '%s' failed.", vSvc.getSvcCode());
      }
    }
  }
}
