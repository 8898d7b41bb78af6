/*
 * Runs the server and connects websocket clients to its exec frame ws. The tests check the token
 * and Origin checks at the handshake, the closing of clients at maintenance and at stop, and the
 * routing of JSON messages by their svc field.
 */
package eu.velvevo.core.execframe.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.core.service.token.SvcToken;

class ExecFrameWebSocketTest extends WsTestBase {

  @Test
  void connectWithToken() throws Exception {
    startServer(SAMPLE_CONFIG);
    // A token from /web/token opens the session as anonymous, and the clId and clLabel in the
    // query are kept on the endpoint.
    WsClient vClient = connect(ORIGIN, "tk=" + token() + "&clId=c1&clLabel=Tab");
    // waitClients polls for up to 5 s until the server lists one client.
    waitClients(1);
    ScEndPoint vEndPoint = wsFrame().getEndPointByClId("c1");
    assertEquals("anonymous", vEndPoint.getAccount());
    assertEquals("Tab", vEndPoint.getClLabel());
    assertTrue(vClient.fSession.isOpen());
  }

  @Test
  void badTokenIsRefused() throws Exception {
    startServer(SAMPLE_CONFIG);
    WsClient vClient = connect(ORIGIN, "tk=bad&clId=c1");
    // connect returns here, and the server then closes the socket with VIOLATED_POLICY; no client
    // is registered.
    assertEquals(CloseReason.CloseCodes.VIOLATED_POLICY, vClient.fClosed.get(5, TimeUnit.SECONDS).getCloseCode());
    assertTrue(wsFrame().getClIdMap().isEmpty());
  }

  @Test
  void originOutsideConfiguredIsRefused() throws Exception {
    startServer(SAMPLE_CONFIG);
    String vTk = token();
    // This origin fails the handshake, so connectToServer throws.
    assertThrows(Exception.class, () -> connect("http://elsewhere.test", "tk=" + vTk + "&clId=c1"));
    // Accepted, though it is written in upper case and names localhost instead of 127.0.0.1.
    connect("HTTP://LOCALHOST:8080", "tk=" + vTk + "&clId=c2");
    // Accepted, though its port is not the one in ORIGIN.
    connect("http://127.0.0.1:9999", "tk=" + vTk + "&clId=c3");
    // The same origin with a path is refused.
    assertThrows(Exception.class, () -> connect("http://127.0.0.1:9999/x", "tk=" + vTk + "&clId=c4"));
    waitClients(2);
    // Only c2 and c3 got through.
    assertEquals(2, wsFrame().getClIdMap().size());
  }

  @Test
  void maintenanceClosesClientsWithoutPermission(@TempDir Path pTmp) throws Exception {
    // The copied config adds a role granting use.inMaintenance and a user keeper who has that
    // role.
    startServer(copySampleConfig(pTmp, "<universe code=\"main\">", "<universe code=\"main\"><role code=\"maint\" grant=\"use.inMaintenance\"/><user account=\"keeper\" roles=\"maint\"/>"));
    WsClient vAnonymous = connect(ORIGIN, "tk=" + token() + "&clId=c1");
    SvcToken<String> vTokens = (SvcToken<String>) wsFrame().getUniverse().getService("token");
    // A token made for keeper opens the session under that account.
    WsClient vKeeper = connect(ORIGIN, "tk=" + vTokens.newToken("keeper") + "&clId=c2");
    waitClients(2);
    // Maintenance mode is set through the admin maintenance dialog.
    assertEquals(200, get("/admin/maintenance", "cdaction", "SetMaintenanceMode", "param", "Back soon").statusCode());
    CloseReason vReason = vAnonymous.fClosed.get(5, TimeUnit.SECONDS);
    assertEquals(CloseReason.CloseCodes.GOING_AWAY, vReason.getCloseCode());
    assertEquals("Server maintenance", vReason.getReasonPhrase());
    // The anonymous client is gone, and only keeper's client remains registered, still open.
    waitClients(1);
    assertTrue(vKeeper.fSession.isOpen());
    assertEquals("keeper", wsFrame().getEndPointByClId("c2").getAccount());
  }

  @Test
  void maintenanceClosesClientsOfADeletedAccount(@TempDir Path pTmp) throws Exception {
    // The account gone exists at startup so that its client can connect.
    startServer(copySampleConfig(pTmp, "<universe code=\"main\">", "<universe code=\"main\"><user account=\"gone\"/>"));
    SvcToken<String> vTokens = (SvcToken<String>) wsFrame().getUniverse().getService("token");
    WsClient vGone = connect(ORIGIN, "tk=" + vTokens.newToken("gone") + "&clId=c1");
    waitClients(1);
    // The batch deletes gone while its client stays connected.
    assertTrue(get("/admin/batch", "param", "<importUsers><delete>gone</delete></importUsers>").body().contains("status=\"Finished\""));
    assertEquals(200, get("/admin/maintenance", "cdaction", "SetMaintenanceMode", "param", "Back soon").statusCode());
    // At maintenance, the client whose account no longer exists is closed too.
    assertEquals(CloseReason.CloseCodes.GOING_AWAY, vGone.fClosed.get(5, TimeUnit.SECONDS).getCloseCode());
  }

  @Test
  void stopClosesEveryClient() throws Exception {
    startServer(SAMPLE_CONFIG);
    WsClient vClient1 = connect(ORIGIN, "tk=" + token() + "&clId=c1");
    WsClient vClient2 = connect(ORIGIN, "tk=" + token() + "&clId=c2");
    waitClients(2);
    // Stopping the server closes each open client with GOING_AWAY and the phrase Server shutdown.
    fServer.stop();
    for (WsClient vClient : new WsClient[] { vClient1, vClient2 }) {
      CloseReason vReason = vClient.fClosed.get(5, TimeUnit.SECONDS);
      assertEquals(CloseReason.CloseCodes.GOING_AWAY, vReason.getCloseCode());
      assertEquals("Server shutdown", vReason.getReasonPhrase());
    }
  }

  @Test
  void messagesGoToTheHandlerOfTheirService() throws Exception {
    startServer(SAMPLE_CONFIG);
    CompletableFuture<String> vReceived = new CompletableFuture<>();
    // The handler for svc echo gets the parsed message, the sender's endpoint and its user.
    wsFrame().setJsonMsgHandler("echo", (pMsg, pEndPoint, pUser) -> vReceived.complete(pMsg.get("n") + " " + pEndPoint.getClId() + " " + pUser.getAccount()));
    WsClient vClient = connect(ORIGIN, "tk=" + token() + "&clId=c1");
    waitClients(1);
    // No handler is set for this svc; the message does not close the session, as the last assert
    // checks.
    vClient.fSession.getBasicRemote().sendText("{\"svc\":\"nohandler\",\"n\":1}");
    vClient.fSession.getBasicRemote().sendText("{\"svc\":\"echo\",\"n\":2}");
    // Only the second message reaches echo: value 2, client c1, account anonymous.
    assertEquals("2 c1 anonymous", vReceived.get(5, TimeUnit.SECONDS));
    assertFalse(vClient.fClosed.isDone());
  }
}
