package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.execframe.IExecFrame;

/**
 * An exec frame of websocket clients.
 */
public interface IExecFrameWebSocket extends IExecFrame {

  /**
   * Closes the clients whose user lacks the permission.
   */
  public void closeAllForMaintenance(IPermission pPerm);
}
