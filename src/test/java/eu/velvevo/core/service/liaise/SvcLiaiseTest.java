/*
 * Checks that the liaise service lists the websocket clients that connected with a token, each
 * with its account, client id and optional label, and drops a client once its session is closed.
 */
package eu.velvevo.core.service.liaise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import eu.velvevo.core.execframe.websocket.WsTestBase;

class SvcLiaiseTest extends WsTestBase {

  @Test
  void listClientsListsTheConnectedClients() throws Exception {
    startServer(SAMPLE_CONFIG);
    WsClient vClient = connect(ORIGIN, "tk=" + token() + "&clId=c1&clLabel=My%20tab");
    connect(ORIGIN, "tk=" + token() + "&clId=c2");
    waitClients(2);
    String vList = get("/web/liaise", "cdaction", "ListClients").body();
    // The two clients may come back in either order, so both are accepted; the label arrives
    // URL-decoded and is left out when none was given.
    assertTrue(vList.equals("[{\"account\":\"anonymous\",\"clId\":\"c1\",\"clLabel\":\"My tab\"},{\"account\":\"anonymous\",\"clId\":\"c2\"}]")
        || vList.equals("[{\"account\":\"anonymous\",\"clId\":\"c2\"},{\"account\":\"anonymous\",\"clId\":\"c1\",\"clLabel\":\"My tab\"}]"), vList);
    vClient.fSession.close();
    vClient.fClosed.get(5, TimeUnit.SECONDS);
    // Waiting for one client makes sure the server has dropped the closed session before the list
    // is read.
    waitClients(1);
    // Without a cdaction the service gives the same listing.
    assertEquals("[{\"account\":\"anonymous\",\"clId\":\"c2\"}]", get("/web/liaise").body());
  }
}
