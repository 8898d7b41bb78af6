/*
 * Exercises the wspDav service on a file-system workspace "docs", which is registered by a batch
 * request into the temporary folder after the server starts. send builds any HTTP method with an
 * optional string body and name, value header pairs. The tests use it to create, list, read,
 * replace and delete nodes; to repeat actions through cdaction and PathRes parameters or a
 * multipart POST; to check the status codes given for refused actions and missing nodes; and to
 * check that a reduced role allows only what it grants.
 */
package eu.velvevo.wsp.service.wspdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.chain.jetty.ServerTestBase;
import eu.velvevo.wsp.repos.SvcRepositoryLoader;

class SvcWspDavTest extends ServerTestBase {

  @TempDir
  Path fTmp;

  @BeforeEach
  void setRepos() {
    // Only the repository folder is set here. Each test starts the server itself through
    // startWithWsp, so it can choose its configuration.
    System.setProperty(SvcRepositoryLoader.PROP_reposFolder, fTmp.resolve("repos").toString());
  }

  /**
   * The workspace content lives in fTmp/docs, so files a test writes there directly are seen
   * through wspDav, and files written through wspDav can be read from disk.
   */
  protected void startWithWsp(File pConfig) throws Exception {
    startServer(pConfig);
    get("/web/batch", "param", "<registerWspFs wspCode='docs' wspFolderContent='" + fTmp.resolve("docs") + "'/>");
  }

  /**
   * @param pHeaders name, value...
   */
  protected HttpResponse<String> send(String pMethod, String pPath, String pBody, String... pHeaders) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(fBase + "/web/wspDav" + pPath)).method(pMethod, pBody != null ? HttpRequest.BodyPublishers.ofString(pBody) : HttpRequest.BodyPublishers.noBody());
    // The builder's headers method takes name, value pairs, and the call is skipped when no pairs
    // are given.
    if (pHeaders.length > 0) vReq.headers(pHeaders);
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void folderAndFilesAreMadeListedReadReplacedAndDeleted() throws Exception {
    startWithWsp(SAMPLE_CONFIG);
    // Creating each node answers 201, while replacing an existing file later answers 204.
    assertEquals(201, send("MKCOL", "/docs/sub", null).statusCode());
    assertEquals(201, send("PUT", "/docs/sub/a.txt", "A").statusCode());
    assertEquals(201, send("PUT", "/docs/sub/b%20c.xml", "<b/>").statusCode());
    HttpResponse<String> vResp = send("PROPFIND", "/docs/sub/", null, "Depth", "1");
    assertEquals(207, vResp.statusCode());
    // The regex checks, in order: the folder as a collection with a GMT last-modified date, then
    // a.txt as a one-byte text/plain file, then b%20c.xml with its name kept encoded.
    assertTrue(vResp.body().matches("(?s).*<D:href>/web/wspDav/docs/sub/</D:href><D:propstat><D:prop><D:resourcetype><D:collection/></D:resourcetype><D:getlastmodified>[^<]+ GMT</D:getlastmodified>.*"
        + "<D:href>/web/wspDav/docs/sub/a.txt</D:href><D:propstat><D:prop><D:resourcetype/><D:getcontentlength>1</D:getcontentlength><D:getcontenttype>text/plain</D:getcontenttype>.*"
        + "<D:href>/web/wspDav/docs/sub/b%20c.xml</D:href>.*"), vResp.body());
    // With Depth 0 only the folder itself is listed. Splitting on <D:response> gives one more
    // piece than there are responses, hence the minus one.
    assertEquals(1, send("PROPFIND", "/docs/sub", null, "Depth", "0").body().split("<D:response>").length - 1);
    vResp = send("GET", "/docs/sub/a.txt", null);
    assertEquals("A", vResp.body());
    assertEquals("text/plain", vResp.headers().firstValue("Content-Type").get());
    assertTrue(vResp.headers().firstValue("Last-Modified").isPresent());
    assertEquals("1", send("HEAD", "/docs/sub/a.txt", null).headers().firstValue("Content-Length").get());
    assertEquals(204, send("PUT", "/docs/sub/a.txt", "AA").statusCode());
    // The content folder on disk holds the replaced content.
    assertEquals("AA", Files.readString(fTmp.resolve("docs/sub/a.txt")));
    assertEquals(204, send("DELETE", "/docs/sub/a.txt", null).statusCode());
    // The folder still holds b c.xml, yet DELETE removes it together with its content.
    assertEquals(204, send("DELETE", "/docs/sub", null).statusCode());
    assertFalse(Files.exists(fTmp.resolve("docs/sub")));
  }

  @Test
  void theSameActionsByParamsAndAMultipartPut() throws Exception {
    startWithWsp(SAMPLE_CONFIG);
    // Multipart body with boundary b. The cdaction and PathRes fields name the action and the
    // node, and the Content file part carries the data. It is all posted to the service root.
    String vBody = "--b\r\nContent-Disposition: form-data; name=\"cdaction\"\r\n\r\nPUT\r\n--b\r\nContent-Disposition: form-data; name=\"PathRes\"\r\n\r\n/docs/m.txt\r\n"
        + "--b\r\nContent-Disposition: form-data; name=\"Content\"; filename=\"m.txt\"\r\n\r\nM\r\n--b--\r\n";
    assertEquals(201, send("POST", "/", vBody, "Content-Type", "multipart/form-data; boundary=b").statusCode());
    // GET by a cdaction parameter on the node's own URL reads back the posted file.
    assertEquals("M", get("/web/wspDav/docs/m.txt", "cdaction", "GET").body());
    HttpResponse<String> vResp = get("/web/wspDav", "cdaction", "PROPFIND", "PathRes", "/docs", "Depth", "1");
    assertTrue(vResp.body().contains("<D:href>/web/wspDav/docs/m.txt</D:href>"), vResp.body());
  }

  @Test
  void refusalsAndMissingNodes() throws Exception {
    startWithWsp(SAMPLE_CONFIG);
    HttpResponse<String> vResp = send("OPTIONS", "/docs", null);
    assertEquals("OPTIONS, GET, HEAD, PROPFIND, PUT, MKCOL, DELETE", vResp.headers().firstValue("Allow").get());
    assertEquals("1", vResp.headers().firstValue("DAV").get());
    send("PUT", "/docs/a.txt", "A");
    // Overwrite F on an existing file gives 412. MOVE is not among the Allow methods and is
    // refused with 403.
    assertEquals(412, send("PUT", "/docs/a.txt", "B", "Overwrite", "F").statusCode());
    assertEquals(403, send("MOVE", "/docs/a.txt", null, "Destination", fBase + "/web/wspDav/docs/b.txt").statusCode());
    // MKCOL on an existing file gives 405, and MKCOL or PUT under the missing folder no gives 409.
    assertEquals(405, send("MKCOL", "/docs/a.txt", null).statusCode());
    assertEquals(409, send("MKCOL", "/docs/no/sub", null).statusCode());
    assertEquals(409, send("PUT", "/docs/no/b.txt", "B").statusCode());
    // The workspace root can't be read with GET (405) nor deleted (403).
    assertEquals(405, send("GET", "/docs", null).statusCode());
    assertEquals(403, send("DELETE", "/docs", null).statusCode());
    assertEquals(404, send("GET", "/docs/none.txt", null).statusCode());
    assertEquals(404, send("DELETE", "/docs/none.txt", null).statusCode());
    // A path whose first segment is no registered workspace, and the bare root, both answer 500.
    assertEquals(500, send("GET", "/other/a.txt", null).statusCode());
    assertEquals(500, send("GET", "/", null).statusCode());
  }

  @Test
  void theRoleGrantsEachActionAndMkColBySpaceOrItem() throws Exception {
    // The copied configuration swaps the role's full grant list for create.space alone.
    startWithWsp(copySampleConfig(fTmp, "grant=\"read.node write.node.update write.node.delete create.space create.item\"", "grant=\"create.space\""));
    // The file is written straight to disk, since PUT is refused under this role.
    Files.writeString(fTmp.resolve("docs/a.txt"), "A");
    assertEquals(403, send("GET", "/docs/a.txt", null).statusCode());
    assertEquals(403, send("PUT", "/docs/a.txt", "B").statusCode());
    assertEquals(403, send("DELETE", "/docs/a.txt", null).statusCode());
    // A plain folder needs create.space and is made. The .item name is refused, as create.item is
    // no longer granted.
    assertEquals(201, send("MKCOL", "/docs/sub", null).statusCode());
    assertEquals(403, send("MKCOL", "/docs/sub/i.item", null).statusCode());
  }
}
