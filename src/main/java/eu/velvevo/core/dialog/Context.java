package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * Where a dialog runs: its universe, exec frame and user.
 */
public class Context {

  protected IUniverse fUniverse;

  protected IExecFrame fExecFrame;

  protected IUser fUser;

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public void setUniverse(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  public IExecFrame getContextExecFrame() {
    return fExecFrame;
  }

  /**
   * Also sets the universe, the one of the exec frame.
   */
  public void setContextExecFrame(IExecFrame pExecFrame) {
    fExecFrame = pExecFrame;
    // A null exec frame leaves the universe as it was; setUniverse afterwards can make the two
    // differ.
    if (pExecFrame != null) fUniverse = pExecFrame.getUniverse();
  }

  public IUser getContextUser() {
    return fUser;
  }

  public void setContextUser(IUser pUser) {
    fUser = pUser;
  }
}
