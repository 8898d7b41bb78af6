package eu.velvevo.core.execframe.websocket;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;


import eu.velvevo.chain.jetty.ServerTestBase;

/**
 * Connects websocket clients (Jetty's javax.websocket client) to the exec frame "ws" of the
 * started server.
 */
public abstract class WsTestBase extends ServerTestBase {

  /**
   * Sent as the Origin header. It must be among the configured origins, although the server runs
   * on another port.
   */
  public static final String ORIGIN = "http://127.0.0.1:8080";

  /**
   * A client that records the messages it gets and how it is closed.
   */
  public static class WsClient extends Endpoint {
    /**
     * Completed on close, with the server's close code and reason.
     */
    public final CompletableFuture<CloseReason> fClosed = new CompletableFuture<>();
    /**
     * Unbounded; messages are kept in the order received.
     */
    public final BlockingQueue<String> fMsgs = new LinkedBlockingQueue<>();
    public Session fSession;

    @Override
    public void onOpen(Session pSession, EndpointConfig pConfig) {
      fSession = pSession;
      pSession.addMessageHandler(new MessageHandler.Whole<String>() {
        @Override
        public void onMessage(String pMsg) {
          fMsgs.add(pMsg);
        }
      });
    }

    @Override
    public void onClose(Session pSession, CloseReason pReason) {
      fClosed.complete(pReason);
    }
  }

  protected String token() throws Exception {
    // The body of /web/token as returned: an anonymous token.
    return get("/web/token").body();
  }

  /**
   * Connects to /ws with the Origin header and the query, ex "tk=...&clId=c1".
   */
  protected WsClient connect(String pOrigin, String pQuery) throws Exception {
    WsClient vClient = new WsClient();
    ClientEndpointConfig vConfig = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
      @Override
      public void beforeRequest(Map<String, List<String>> pHeaders) {
        // Set before the handshake request, replacing any Origin value already there.
        pHeaders.put("Origin", List.of(pOrigin));
      }
    }).build();
    // Blocks until the handshake ends; a refused handshake throws here.
    ContainerProvider.getWebSocketContainer().connectToServer(vClient, vConfig, URI.create(fBase.replace("http:", "ws:") + "/ws?" + pQuery));
    return vClient;
  }

  protected IExecFrameWebSocket wsFrame() {
    // The exec frame named "ws" of the first universe.
    return (IExecFrameWebSocket) getUniverse().getExecFrame("ws");
  }

  /**
   * Waits until the server has registered that many clients.
   */
  protected void waitClients(int pCount) throws Exception {
    // Waits up to 5 s for exactly pCount clients, then returns without failing; callers assert.
    long vEnd = System.currentTimeMillis() + 5000;
    while (wsFrame().getClIdMap().size() != pCount && System.currentTimeMillis() < vEnd) Thread.sleep(20);
  }
}
