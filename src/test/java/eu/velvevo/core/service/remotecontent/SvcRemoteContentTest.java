/*
 * Before each test a loopback HttpServer is started and velvevo.remoteContent.hosts is set to its
 * address, and both are undone after the test. The tests then start the sample server and call the
 * remote content actions, either over HTTP or on the service object taken from the universe. The
 * remote answers "Hello " plus the path, 404 at /missing and a fixed byte body at /wave. It
 * repeats the X-Demo header and sends no body for HEAD.
 */
package eu.velvevo.core.service.remotecontent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.velvevo.src.ISrcNode;

import eu.velvevo.chain.jetty.ServerTestBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.src.transform.TfmParams;

/**
 * The actions of the remote content service, on the sample config, against a server on loopback that
 * the setting velvevo.remoteContent.hosts lets it reach.
 */
class SvcRemoteContentTest extends ServerTestBase {

  /**
   * Port 0 lets the system pick a free port, which fRemoteBase then records.
   */
  protected HttpServer fRemote;

  protected String fRemoteBase;

  @BeforeEach
  void start() throws Exception {
    fRemote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    fRemote.createContext("/", pEx -> {
      String vPath = pEx.getRequestURI().getPath();
      // Only /wave serves the fixed byte array used by the transform test; every other path echoes
      // itself as text.
      byte[] vBody = vPath.equals("/wave") ? new byte[] {(byte) 200, 100, 50, 10, 7, 7, 7, 7, 1, 2, 3, 4} : ("Hello " + vPath).getBytes();
      pEx.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
      pEx.getResponseHeaders().add("X-Demo", "one");
      pEx.getResponseHeaders().add("X-Demo", "two");
      // HEAD gets -1, meaning no body; /missing gets 404 but still has a body.
      pEx.sendResponseHeaders(vPath.equals("/missing") ? 404 : 200, pEx.getRequestMethod().equals("HEAD") ? -1 : vBody.length);
      if (!pEx.getRequestMethod().equals("HEAD")) pEx.getResponseBody().write(vBody);
      pEx.close();
    });
    fRemote.start();
    fRemoteBase = "http://127.0.0.1:" + fRemote.getAddress().getPort();
    System.setProperty("velvevo.remoteContent.hosts", "127.0.0.1");
  }

  @AfterEach
  void stopRemote() {
    fRemote.stop(0);
    // Cleared so that later tests do not inherit the allowed host.
    System.clearProperty("velvevo.remoteContent.hosts");
  }

  /**
   * Sends one parameter besides cdaction.
   */
  protected HttpResponse<String> call(String pCdAction, String pParam, String pValue) throws Exception {
    return get("/web/remoteContent", "cdaction", pCdAction, pParam, pValue);
  }

  @Test
  void migrateUrls() throws Exception {
    startServer(SAMPLE_CONFIG);
    HttpResponse<String> vResp = call("MigrateUrls", "urls", "[\"http://old.example.org/a?b=1#c\",\"http://www.example.org/x\",\"http://other.example.org/y\"]");
    assertEquals(200, vResp.statusCode());
    assertEquals("[\"https://www.example.org/a?b=1#c\",\"https://www.example.org/x\",\"http://other.example.org/y\"]", vResp.body());
  }

  @Test
  void aliasUrls() throws Exception {
    startServer(SAMPLE_CONFIG);
    HttpResponse<String> vResp = call("AliasUrls", "urls", "[\"http://old.example.org/depot/a/b\",\"depot:c\",\"https://www.example.org/other\"]");
    // A URL under old.example.org/depot/ becomes a depot: alias; a URL already in depot: form and
    // an unrelated one stay as they are.
    assertEquals("[\"depot:a/b\",\"depot:c\",\"https://www.example.org/other\"]", vResp.body());
  }

  @Test
  void checkReachableUrls() throws Exception {
    startServer(SAMPLE_CONFIG);
    HttpResponse<String> vResp = call("CheckReachableUrls", "urls", "[\"" + fRemoteBase + "/hello\",\"" + fRemoteBase + "/admin/x\",\"http://localhost:1/x\"]");
    assertEquals("[true,false,false]", vResp.body());
  }

  @Test
  void testUrls() throws Exception {
    startServer(SAMPLE_CONFIG);
    HttpResponse<String> vResp = call("TestUrls", "urls", "[{\"url\":\"" + fRemoteBase + "/hello\",\"method\":\"GET\"},{\"url\":\"" + fRemoteBase + "/missing\",\"method\":\"HEAD\"}]");
    assertEquals(200, vResp.statusCode());
    assertTrue(vResp.body().contains("\"" + fRemoteBase + "/hello\":{\"headers\":{"), vResp.body());
    // Header names come back with only the first letter upper case; a repeated header becomes an
    // array and a single one a plain string.
    assertTrue(vResp.body().contains("\"X-demo\":[\"one\",\"two\"]"), vResp.body());
    assertTrue(vResp.body().contains("\"Content-type\":\"text/plain; charset=UTF-8\""), vResp.body());
    // HEAD on /missing reports its headers and status 404; the pattern accepts any headers.
    assertTrue(vResp.body().matches(".*/missing\":\\{\"headers\":\\{[^}]*\\},\"status\":404}.*"), vResp.body());
  }

  @Test
  void getContent() throws Exception {
    startServer(SAMPLE_CONFIG);
    HttpResponse<String> vResp = call("GetContent", "request", "{\"method\":\"GET\",\"url\":\"" + fRemoteBase + "/hello\"}");
    assertEquals(200, vResp.statusCode());
    assertEquals("Hello /hello", vResp.body());
    // The content type comes back without the space and with the charset in lower case.
    assertEquals("text/plain;charset=utf-8", vResp.headers().firstValue("Content-Type").get());
    vResp = call("GetContent", "request", "{\"url\":\"" + fRemoteBase + "/missing\"}");
    // The remote 404 and its body are passed through; the request gives no method and still
    // succeeds.
    assertEquals(404, vResp.statusCode());
    assertEquals("Hello /missing", vResp.body());
  }

  @Test
  void getContentThroughTransformChain() throws Exception {
    startServer(SAMPLE_CONFIG);
    IUniverse vUniverse = getUniverse();
    TfmParams vFirst = TfmParams.newTfmParamsOfType("waveformData");
    vFirst.putParam("ar", "400");
    TfmParams vSecond = TfmParams.newTfmParamsOfType("waveformData");
    vSecond.putParam("ar", "3");
    vSecond.putParam("r", "1");
    // The second transform works on the output of the first.
    vFirst.setNextTransform(vSecond);
    ISrcNode vNode = ((SvcRemoteContent) vUniverse.getService("remoteContent")).getContent(fRemoteBase + "/wave", false, vFirst);
    // 4 bytes a pair first: (10,200) (7,7) (1,4); then 3 bytes a pair.
    try (InputStream vIn = vNode.newInputStream(false)) {
      assertArrayEquals(new byte[] {7, (byte) 200, 1, 7}, vIn.readAllBytes());
    }
  }

  @Test
  void getContentWithoutAnyTransformOfTheChain() throws Exception {
    startServer(SAMPLE_CONFIG);
    // A type with no transform leaves the content as it was.
    ISrcNode vNode = ((SvcRemoteContent) getUniverse().getService("remoteContent")).getContent(fRemoteBase + "/hello", false, TfmParams.newTfmParamsOfType("noSuchType"));
    try (InputStream vIn = vNode.newInputStream(false)) {
      assertEquals("Hello /hello", new String(vIn.readAllBytes()));
    }
  }

  @Test
  void unknownActionAndBadUrls() throws Exception {
    startServer(SAMPLE_CONFIG);
    assertEquals(500, call("NoSuchAction", "urls", "[]").statusCode());
    // Unterminated JSON and a string that is not a URL both answer 500.
    assertEquals(500, call("MigrateUrls", "urls", "[\"http://a/\"").statusCode());
    assertEquals(500, call("MigrateUrls", "urls", "[\"no url\"]").statusCode());
  }

  @Test
  void localAddressesRefusedByTheDefaultProvider(@TempDir Path pTmp) throws Exception {
    String vXml = Files.readString(SAMPLE_CONFIG.toPath().resolve("universe.xml"));
    // copySampleConfig gets the config text from the "No remote content" comment up to the last
    // closing service tag, with an empty second string; the test then expects the loopback server
    // to be refused even though the hosts setting lists it.
    startServer(copySampleConfig(pTmp, vXml.substring(vXml.indexOf("    <!-- No remote content"), vXml.lastIndexOf("  </service>")), ""));
    String vUrl = fRemoteBase + "/hello";
    assertEquals("[false]", call("CheckReachableUrls", "urls", "[\"" + vUrl + "\"]").body());
    // GetContent on the refused URL fails with 500 instead of fetching it.
    assertEquals(500, call("GetContent", "request", "{\"url\":\"" + vUrl + "\"}").statusCode());
  }
}
