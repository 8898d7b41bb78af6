/*
 * Exercises the maintenance service through both the /web and /admin paths of a server started
 * before each test. Setting a non-empty message turns maintenance on, and /web requests are then
 * refused with 503 and the message. An empty message, sent through /admin, turns it off again.
 */
package eu.velvevo.core.service.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eu.velvevo.chain.jetty.ServerTestBase;

class SvcMaintenanceTest extends ServerTestBase {

  @BeforeEach
  void start() throws Exception {
    startServer(SAMPLE_CONFIG);
  }

  @Test
  void getMaintenanceModeAnswers204WhenOff() throws Exception {
    // 204 with no body means maintenance mode is off.
    assertEquals(204, get("/web/maintenance", "cdaction", "GetMaintenanceMode").statusCode());
  }

  @Test
  void setMaintenanceModeThenRefusedThenOff() throws Exception {
    assertEquals(200, get("/admin/maintenance", "cdaction", "SetMaintenanceMode", "param", "Back \"soon\"").statusCode());
    HttpResponse<String> vResp = get("/admin/maintenance", "cdaction", "GetMaintenanceMode");
    assertEquals(200, vResp.statusCode());
    // The message comes back as JSON, with its quotes escaped.
    assertEquals("{\"msg\":\"Back \\\"soon\\\"\"}", vResp.body());

    vResp = get("/web/quit", "cdaction", "KeepAlive");
    assertEquals(503, vResp.statusCode());
    assertEquals("{\"maintenanceMsg\":\"Back \\\"soon\\\"\"}", vResp.body());
    // While maintenance is on, even the /web path of this service is refused, so only /admin can
    // turn it off.
    assertEquals(503, get("/web/maintenance", "cdaction", "SetMaintenanceMode", "param", "").statusCode());

    assertEquals(204, get("/admin/maintenance", "cdaction", "SetMaintenanceMode", "param", "").statusCode());
    // After an empty message the service answers 204 again, the same as when it was off.
    assertEquals(204, get("/web/maintenance").statusCode());
    assertEquals(200, get("/web/quit", "cdaction", "KeepAlive").statusCode());
  }

  @Test
  void servletKeepsItsConfig() throws Exception {
    ServletContextHandler vContext = (ServletContextHandler) fServer.getHandler();
    assertEquals("main~web~maintenance", vContext.getServletHandler().getServlet("main~web~maintenance").getServlet().getServletConfig().getServletName());
  }

  @Test
  void unknownServiceAndUnknownAction() throws Exception {
    assertEquals(404, get("/web/nosuchservice", "cdaction", "GetMaintenanceMode").statusCode());
    // An unknown service gives 404, while an unknown action of a known service gives 500.
    assertEquals(500, get("/web/maintenance", "cdaction", "NoSuchAction").statusCode());
  }
}
