/*
 * Starts the server with cycleAutoKill cut to 1000 ms and sends KeepAlive for 4 s, then checks
 * that the server stops by itself once the keep-alives cease.
 */
package eu.velvevo.chain.service.quit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.chain.jetty.ServerTestBase;

/**
 * In a JVM of its own (see the pom): the auto-killer is created once per JVM.
 */
class SvcQuitAutoKillTest extends ServerTestBase {

  @Test
  void cycleAutoKillQuitsAfterThreeCyclesWithoutKeepAlive(@TempDir Path pTmp) throws Exception {
    startServer(copySampleConfig(pTmp, "cycleAutoKill=\"600000\"", "cycleAutoKill=\"1000\""));
    long vEnd = System.currentTimeMillis() + 4000;
    while (System.currentTimeMillis() < vEnd) {
      // A KeepAlive every 200 ms, well inside one 1000 ms cycle, must keep the server up.
      assertEquals(200, get("/web/quit", "cdaction", "KeepAlive").statusCode());
      Thread.sleep(200);
    }
    assertTrue(fServer.isRunning());
    // Gives the missed cycles up to 8 s to stop the server.
    waitStopped(8000);
    assertTrue(fServer.isStopped());
  }
}
