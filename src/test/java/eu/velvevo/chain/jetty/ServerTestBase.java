/*
 * Base of the tests that run the whole server. startServer starts it from a config folder and
 * keeps the Server and its base URL, get sends GET requests to that URL, and stopServer stops it
 * after each test. A test that needs a changed universe.xml calls copySampleConfig first and
 * passes the folder it returns to startServer. getUniverse, get and waitStopped all need
 * startServer to have run.
 */
package eu.velvevo.chain.jetty;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;

import eu.velvevo.core.universe.IUniverse;

/**
 * Starts the server through InitAppScBean on loopback with a free port, from the sample config or
 * from a copy of it.
 */
public abstract class ServerTestBase {

  public static final File SAMPLE_CONFIG = new File("src/main/config");

  protected static final HttpClient sClient = HttpClient.newHttpClient();

  protected Server fServer;

  protected String fBase;

  protected void startServer(File pConfig) throws Exception {
    // Port 0 lets the server pick a free port, so the real one is read back to build fBase.
    fServer = InitAppScBean.startServer(pConfig, "127.0.0.1", 0);
    fBase = "http://127.0.0.1:" + InitAppScBean.getLocalPort(fServer);
  }

  @SuppressWarnings("unchecked")
  protected IUniverse getUniverse() {
    // The universes are kept as a list attribute of the server's handler, a ServletContextHandler;
    // tests use the first one.
    return ((List<IUniverse>) ((ServletContextHandler) fServer.getHandler()).getAttribute(InitAppScBean.ATT_universes)).get(0);
  }

  /**
   * Copies the sample config to a temp folder, with one text of universe.xml replaced.
   */
  protected File copySampleConfig(Path pTmp, String pFrom, String pTo) throws Exception {
    Path vDst = pTmp.resolve("config");
    Files.createDirectories(vDst);
    // Only plain files are copied; subfolders of the sample config are left out.
    for (File vFile : SAMPLE_CONFIG.listFiles()) {
      if (vFile.isFile()) Files.copy(vFile.toPath(), vDst.resolve(vFile.getName()));
    }
    Path vUniv = vDst.resolve("universe.xml");
    String vXml = Files.readString(vUniv);
    // Failing here stops a test from quietly running on the unchanged sample config when pFrom no
    // longer occurs in it.
    if (!vXml.contains(pFrom)) throw new IllegalStateException(pFrom);
    Files.writeString(vUniv, vXml.replace(pFrom, pTo));
    return vDst.toFile();
  }

  @AfterEach
  void stopServer() throws Exception {
    if (fServer != null) fServer.stop();
  }

  /**
   * GET on path with query params given as key, value, key, value...
   */
  protected HttpResponse<String> get(String pPath, String... pParams) throws Exception {
    StringBuilder vUrl = new StringBuilder(fBase).append(pPath);
    // Parameters come in pairs, so an odd count ends in an ArrayIndexOutOfBoundsException on
    // pParams[i + 1]. Only the values are URL-encoded; keys are appended as given.
    for (int i = 0; i < pParams.length; i += 2) {
      vUrl.append(i == 0 ? '?' : '&').append(pParams[i]).append('=').append(URLEncoder.encode(pParams[i + 1], StandardCharsets.UTF_8));
    }
    return sClient.send(HttpRequest.newBuilder(URI.create(vUrl.toString())).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
  }

  protected void waitStopped(long pMaxMs) throws Exception {
    // Returns after pMaxMs even if the server is still running; callers assert isStopped
    // themselves.
    long vEnd = System.currentTimeMillis() + pMaxMs;
    while (!fServer.isStopped() && System.currentTimeMillis() < vEnd) Thread.sleep(20);
  }
}
