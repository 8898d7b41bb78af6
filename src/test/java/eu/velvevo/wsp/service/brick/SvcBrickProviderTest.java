/*
 * Starts the sample configuration and fetches bricks of the "theme" resource over /web/brick. The
 * index lists one file per version and language, and a single brick is streamed as its text or
 * answers 404 for a version that isn't there.
 */
package eu.velvevo.wsp.service.brick;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eu.velvevo.chain.jetty.ServerTestBase;

class SvcBrickProviderTest extends ServerTestBase {

  @BeforeEach
  void start() throws Exception {
    startServer(SAMPLE_CONFIG);
  }

  @Test
  void getIndexListsVersionsByLanguage() throws Exception {
    HttpResponse<String> vResp = get("/web/brick/theme/index.txt");
    assertEquals(200, vResp.statusCode());
    // Files are grouped by language, en before fr, with versions ascending within each group.
    assertEquals("1.0.0_en.brick\n2.0.0_en.brick\n1.0.0_fr.brick\n2.0.0_fr.brick\n", vResp.body());
  }

  @Test
  void getBrickStreamsOneVersionOrAnswers404() throws Exception {
    HttpResponse<String> vResp = get("/web/brick/theme/1.0.0_fr.brick");
    assertEquals(200, vResp.statusCode());
    assertEquals("Thème 1.0.0 (fr)\n", vResp.body());
    assertEquals(404, get("/web/brick/theme/3.0.0_fr.brick").statusCode());
  }
}
