package eu.velvevo.core.service.liaise;

import java.util.Collection;

import eu.velvevo.core.execframe.websocket.IExecFrameWebSocket;
import eu.velvevo.core.execframe.websocket.ScEndPoint;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

/**
 * Liaison between the clients of a websocket exec frame: lists them.
 */
public class SvcLiaise extends SvcBase {

  /** Code of the websocket exec frame. */
  protected String fWsExecFrameCd;

  public void setWsExecFrameCd(String pWsExecFrameCd) {
    fWsExecFrameCd = pWsExecFrameCd;
  }

  /**
   * @return the connected clients of the websocket exec frame.
   */
  public Collection<ScEndPoint> getClients() {
    return ((IExecFrameWebSocket) getUniverse().getExecFrame(fWsExecFrameCd)).getClIdMap().values();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcLiaiseDialog(this);
  }
}
