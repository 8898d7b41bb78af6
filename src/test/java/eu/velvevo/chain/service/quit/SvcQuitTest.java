/*
 * Checks that the quit service stops the server, both through /web/quit with cdaction Quit and
 * through /admin/quit with no action.
 */
package eu.velvevo.chain.service.quit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import eu.velvevo.chain.jetty.ServerTestBase;

class SvcQuitTest extends ServerTestBase {

  @Test
  void quitStopsTheServer() throws Exception {
    startServer(SAMPLE_CONFIG);
    assertEquals(200, get("/web/quit", "cdaction", "Quit").statusCode());
    waitStopped(5000);
    assertTrue(fServer.isStopped());
  }

  @Test
  void keepAliveAnswers200AndQuitIsTheDefault() throws Exception {
    startServer(SAMPLE_CONFIG);
    // KeepAlive answers 200 without stopping anything.
    assertEquals(200, get("/web/quit", "cdaction", "KeepAlive").statusCode());
    assertTrue(fServer.isRunning());
    // With no cdaction, Quit is taken by default, so this request stops the server.
    assertEquals(200, get("/admin/quit").statusCode());
    waitStopped(5000);
    assertTrue(fServer.isStopped());
  }
}
