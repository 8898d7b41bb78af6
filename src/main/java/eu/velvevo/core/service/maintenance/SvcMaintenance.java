/*
 * Holds the current maintenance mode and pushes every change to each execution frame of the
 * universe. A frame whose code has a registered action gets only that action; otherwise HTTP
 * servlet frames receive the mode directly, and WebSocket frames have their connections closed
 * when maintenance starts. The dialog created by newDialog is what calls setMaintenanceMode.
 */
package eu.velvevo.core.service.maintenance;

import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet.HttpMaintenanceMode;
import eu.velvevo.core.execframe.websocket.IExecFrameWebSocket;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SvcMaintenance extends SvcBase {

  public static interface IMaintenanceExecFrameAction {
    void doMaintenance(IExecFrame pExecFrame, HttpMaintenanceMode pMaintenanceMode);
  }
  
  /**
   * Registering this no-op for a frame code replaces the default handling, so that frame is left
   * as it is when maintenance starts and when it ends.
   */
  public static class NoAction implements IMaintenanceExecFrameAction {
    @Override
    public void doMaintenance(IExecFrame pExecFrame, HttpMaintenanceMode pMaintenanceMode) {
    }
  }
  
  protected HttpMaintenanceMode fMaintenanceMode;
  /**
   * Keyed by execution frame code; the loader fills it from execFrameAction elements.
   */
  protected Map<String, IMaintenanceExecFrameAction> fExecFrameActions = new HashMap<>();
  
  public HttpMaintenanceMode getMaintenanceMode() {
    return fMaintenanceMode;
  }

  public void setMaintenanceMode(HttpMaintenanceMode pMaintenanceMode) {
    // A non-null mode starts maintenance, and null ends it.
    if(pMaintenanceMode != null) {
      Collection<IExecFrame> vExecFrames = getUniverse().getExecFrames();
      for(IExecFrame vExecFrame : vExecFrames) {
        IMaintenanceExecFrameAction vAction = fExecFrameActions.get(vExecFrame.getCode());
        if(vAction != null) {
          vAction.doMaintenance(vExecFrame, pMaintenanceMode);
        } else if (vExecFrame instanceof IExecFrameHttpServlet) {
          ((IExecFrameHttpServlet) vExecFrame).setMaintenanceMode(pMaintenanceMode);
        } else if(vExecFrame instanceof IExecFrameWebSocket) {
          ((IExecFrameWebSocket)vExecFrame).closeAllForMaintenance(pMaintenanceMode.fPerm);
        }
      }
    } else {
      // When maintenance ends, WebSocket frames get no call, while registered actions are still
      // called with a null mode and must accept it.
      Collection<IExecFrame> vExecFrames = getUniverse().getExecFrames();
      for(IExecFrame vExecFrame : vExecFrames) {
        IMaintenanceExecFrameAction vAction = fExecFrameActions.get(vExecFrame.getCode());
        if(vAction != null) {
          vAction.doMaintenance(vExecFrame, pMaintenanceMode);
        } else if (vExecFrame instanceof IExecFrameHttpServlet) {
          ((IExecFrameHttpServlet) vExecFrame).setMaintenanceMode(null);
        }
      }
    }
    // The field is stored only after every frame has been handled, so if an action throws, the
    // previous mode is kept.
    fMaintenanceMode = pMaintenanceMode;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcMaintenanceDialog(this);
  }
  
  public void setExecFrameAction(String pExecFrameCode, IMaintenanceExecFrameAction pAction) {
    // A second call for the same code replaces the earlier action.
    fExecFrameActions.put(pExecFrameCode, pAction);
  }

}
