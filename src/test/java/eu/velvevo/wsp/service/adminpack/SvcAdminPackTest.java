/*
 * Drives the adminPack web service through a running test server. Before each test the repository
 * folder and the activity log are pointed into a temporary folder, and the sample configuration is
 * started. A zipped pack is installed by an octet-stream POST, and the other actions are called by
 * GET with cdaction and param. The tests check the JSON answers, that a downloaded pack is byte
 * for byte the uploaded one, and that install and uninstall each write one activity-log line. They
 * also check that InfoPack gives a null pack for an unknown code while DownloadPack and
 * UninstallPack answer 500.
 */
package eu.velvevo.wsp.service.adminpack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.chain.jetty.ServerTestBase;
import eu.velvevo.core.universe.ActLoggerLoader;
import eu.velvevo.wsp.repos.SvcRepositoryLoader;

class SvcAdminPackTest extends ServerTestBase {

  @TempDir
  Path fTmp;

  @BeforeEach
  void start() throws Exception {
    // Both paths lie in the per-test temporary folder, so packs and log lines from one test never
    // carry into another. They are set before startServer.
    System.setProperty(SvcRepositoryLoader.PROP_reposFolder, fTmp.resolve("repos").toString());
    System.setProperty(ActLoggerLoader.PROP_actLogFile, fTmp.resolve("actlog.json").toString());
    startServer(SAMPLE_CONFIG);
  }

  /**
   * Builds an in-memory zip holding only a pack.properties entry with the one line "code=<pCode>".
   * Closing the ZipOutputStream through try-with-resources finishes the archive before its bytes
   * are taken.
   */
  protected byte[] newPack(String pCode) throws Exception {
    ByteArrayOutputStream vBytes = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vBytes)) {
      vZip.putNextEntry(new ZipEntry("pack.properties"));
      vZip.write(("code=" + pCode + "\n").getBytes(StandardCharsets.UTF_8));
    }
    return vBytes.toByteArray();
  }

  protected HttpResponse<String> install(byte[] pPack) throws Exception {
    // The raw zip is the request body, and the answer is read as a string for the JSON checks.
    HttpRequest vReq = HttpRequest.newBuilder(URI.create(fBase + "/web/adminPack?cdaction=InstallPack")).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(pPack)).build();
    return sClient.send(vReq, HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void installListInfoDownloadUninstall() throws Exception {
    byte[] vPack = newPack("demo");
    HttpResponse<String> vResp = install(vPack);
    assertEquals(200, vResp.statusCode());
    assertTrue(vResp.body().startsWith("{\"pack\":{\"code\":\"demo\",\"installDate\":"), vResp.body());

    // The regex spans the whole body, so the list must hold exactly this one pack, with
    // installDate as a plain number.
    assertTrue(get("/web/adminPack", "cdaction", "ListPacks").body().matches("\\[\\{\"code\":\"demo\",\"installDate\":\\d+\\}\\]"));
    assertTrue(get("/web/adminPack", "cdaction", "InfoPack", "param", "demo").body().startsWith("{\"pack\":{\"code\":\"demo\""));
    // The download is read as bytes rather than text, so it can be compared exactly with the
    // installed zip.
    HttpResponse<byte[]> vDownload = sClient.send(HttpRequest.newBuilder(URI.create(fBase + "/web/adminPack?cdaction=DownloadPack&param=demo")).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, vDownload.statusCode());
    assertArrayEquals(vPack, vDownload.body());

    assertEquals(200, get("/web/adminPack", "cdaction", "UninstallPack", "param", "demo").statusCode());
    assertEquals("[]", get("/web/adminPack", "cdaction", "ListPacks").body());
  }

  @Test
  void installAndUninstallAreInTheActivityLog() throws Exception {
    install(newPack("demo"));
    get("/web/adminPack", "cdaction", "UninstallPack", "param", "demo");
    List<String> vLines = Files.readAllLines(fTmp.resolve("actlog.json"));
    // One line per action, in call order. The install line carries the same pack object as the
    // install answer.
    assertEquals(2, vLines.size());
    assertTrue(vLines.get(0).matches("\\{\"evt\":\"svcDialog\",\"cdAction\":\"InstallPack\",\"pack\":\\{\"code\":\"demo\",\"installDate\":\\d+\\}\\}"), vLines.get(0));
    assertTrue(vLines.get(1).startsWith("{\"evt\":\"svcDialog\",\"cdAction\":\"UninstallPack\",\"pack\":{\"code\":\"demo\""), vLines.get(1));
  }

  @Test
  void packCodeNotInstalled() throws Exception {
    assertEquals("{\"pack\":null}", get("/web/adminPack", "cdaction", "InfoPack", "param", "nope").body());
    HttpResponse<String> vResp = get("/web/adminPack", "cdaction", "DownloadPack", "param", "nope");
    // The error text names the unknown code, and UninstallPack on it fails the same way.
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Pack not found (id: nope)."));
    assertEquals(500, get("/web/adminPack", "cdaction", "UninstallPack", "param", "nope").statusCode());
  }
}
