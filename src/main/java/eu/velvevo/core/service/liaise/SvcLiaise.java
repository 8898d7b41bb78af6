package eu.velvevo.core.service.liaise;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.core.execframe.websocket.IExecFrameWebSocket;
import eu.velvevo.core.execframe.websocket.ScEndPoint;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.service.wspworking.WspCommunity;

/**
 * Liaison between the clients of a websocket exec frame: lists them.
 */
public class SvcLiaise extends SvcBase {

  /** Code of the websocket exec frame. */
  protected String fWsExecFrameCd;

  /** The communities of clients that other services add, by code. */
  protected final Map<String, WspCommunity> fCommunities = new ConcurrentHashMap<>();

  /**
   * Set by the loader from the attribute wsExecFrame.
   */
  public void setWsExecFrameCd(String pWsExecFrameCd) {
    fWsExecFrameCd = pWsExecFrameCd;
  }

  /**
   * @return the connected clients of the websocket exec frame.
   */
  public Collection<ScEndPoint> getClients() {
    // The exec frame is looked up by code on each call, so clients that have connected since are
    // listed; it must be an IExecFrameWebSocket, or the cast fails.
    return ((IExecFrameWebSocket) getUniverse().getExecFrame(fWsExecFrameCd)).getClIdMap().values();
  }

  public void addCommunity(String pCode, WspCommunity pCommunity) {
    // A community with the same code replaces the earlier one; ConcurrentHashMap rejects a null
    // code or community.
    fCommunities.put(pCode, pCommunity);
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcLiaiseDialog(this);
  }
}
