/*
 * Tests the file-system workspace provider against a running server. Workspaces are registered and
 * deleted by batch requests to /web/batch and read through the repository service. The tests check
 * that titles and types set on a workspace definition are stored and read back after a server
 * restart, and how metadata writes and parameter updates deal with the stored .wspmeta file. They
 * also check that deleting a workspace drops only the folders asked and fires one deleted event,
 * while registering an existing code or deleting an unknown one fails.
 */
package eu.velvevo.wspfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.chain.jetty.ServerTestBase;
import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.SvcRepositoryLoader;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;

class FsWspProviderTest extends ServerTestBase {

  @TempDir
  Path fTmp;

  @BeforeEach
  void start() throws Exception {
    System.setProperty(SvcRepositoryLoader.PROP_reposFolder, fTmp.resolve("repos").toString());
    startServer(SAMPLE_CONFIG);
  }

  protected String runBatch(String pBatch) throws Exception {
    // The batch answer is an XML report with one element and status per command.
    return get("/web/batch", "param", pBatch).body();
  }

  protected IRepository getRepos() {
    // The repository is reached through the universe's repos service, cast to IRepositoryHandler.
    return ((IRepositoryHandler) getUniverse().getService("repos")).getRepository();
  }

  @Test
  void registeredWorkspacesAndTheirMetaStayAcrossARestart() throws Exception {
    // a gets explicit content and gen folders. b gets none, so its folders are made under
    // repos/wsps/b.
    String vResp = runBatch("<sequence><registerWspFs wspCode='a' wspFolderContent='" + fTmp.resolve("ac") + "' wspFolderGen='" + fTmp.resolve("ag") + "'/>"
        + "<registerWspFs wspCode='b'/></sequence>");
    assertTrue(vResp.contains("<sequence status=\"Finished\">"), vResp);
    assertTrue(Files.isDirectory(fTmp.resolve("ag")) && Files.isDirectory(fTmp.resolve("repos/wsps/b/content")) && Files.isDirectory(fTmp.resolve("repos/wsps/b/gen")));
    List<String> vEvents = new ArrayList<String>();
    // The listener is added after registration, so only the two updates below are recorded, each
    // as TYPE_PROPERTIES_UPDATED for a.
    getRepos().getWspProvider().addWspDefListener((pEvent, pOrder) -> vEvents.add(pEvent.getEventType() + " " + pEvent.getWspDefinition().getWspCode()), 1);
    IWspDefinition vDef = getRepos().getWsp("a", true).getWspDefinition();
    vDef.updateWspParams(Map.of("title", "Docs"));
    // Type fs in fr at version 1.2 with the option opt, which has neither language nor version.
    vDef.updateWspType(new WspTypeInst(new WspTypeRef("fs", "fr", new ScVersion("1.2")), List.of(new WspTypeRef("opt", null, null))));
    assertEquals(List.of(WspDefEvent.TYPE_PROPERTIES_UPDATED + " a", WspDefEvent.TYPE_PROPERTIES_UPDATED + " a"), vEvents);
    // A file written straight into the content folder, used for the content-status checks after
    // the restart.
    Files.createDirectories(fTmp.resolve("ac/d"));
    Files.writeString(fTmp.resolve("ac/d/f.txt"), "x");

    // After the restart the checks below read what was stored, not the objects held before.
    fServer.stop();
    startServer(SAMPLE_CONFIG);
    IHWorkspace vWsp = getRepos().getWsp("a", true);
    assertEquals("Docs", vWsp.getWspDefinition().getWspTitle());
    assertEquals("1.2", vWsp.getWspType().getVersion().toString());
    StringBuilder vXml = new StringBuilder();
    vWsp.getWspDefinition().exportConfig(new XmlWriterAppendable(vXml), null);
    // The export shows the stored title and type, and the option without lang and version is
    // written with its key alone.
    assertEquals("<createWsp><createParams><o code=\"a\" title=\"Docs\"/></createParams><wspType key=\"fs\" lang=\"fr\" version=\"1.2\"><option key=\"opt\"/></wspType></createWsp>", vXml.toString());
    // The values expected here: 1 for the file, 2 for the folder, -1 for a node that doesn't
    // exist.
    assertEquals(1, vWsp.findNodeByUri("/d/f.txt").getContentStatus());
    assertEquals(2, vWsp.findNodeByUri("/d").getContentStatus());
    assertEquals(-1, vWsp.findNodeByUri("/none").getContentStatus());
    assertEquals("b", getRepos().getWsp("b", true).hGetCodeWorkspace());
    // c was never registered, so getWsp gives null.
    assertNull(getRepos().getWsp("c", true));
  }

  @Test
  void metaIsReadBackAfterItsWritesAndKeptByAnUpdate() throws Exception {
    runBatch("<sequence><registerWspFs wspCode='a'/><registerWspFs wspCode='b'/></sequence>");
    IWspDefinition vDef = getRepos().getWsp("a", true).getWspDefinition();
    vDef.updateWspType(new WspTypeInst(new WspTypeRef("fs", "fr", new ScVersion("1.2")), List.of()));
    WspMeta vMeta = new WspMeta();
    vMeta.setTitle("Docs");
    vMeta.setWspType(new WspTypeInst(new WspTypeRef("fs", "fr", new ScVersion("2.0")), List.of()));
    // writeWspMeta replaces the type set just before. Its title and version 2.0 are read back at
    // once, and the title also as the title param.
    vDef.writeWspMeta(vMeta);
    assertEquals("Docs", vDef.getWspTitle());
    assertEquals("2.0", vDef.getWspType().getVersion().toString());
    // The key is built as a String equal to "title" but not the same instance, so the lookup is
    // checked by equality.
    assertEquals("Docs", vDef.getWspParam(new StringBuilder("title").toString()));

    // A title updated just after a failed load (the file was missing) keeps the stored type.
    IWspDefinition vDefB = getRepos().getWsp("b", true).getWspDefinition();
    Path vMetaB = fTmp.resolve("repos/wsps/b/.wspmeta");
    // With .wspmeta deleted, loading fails and the title reads as null.
    Files.delete(vMetaB);
    assertNull(vDefB.getWspTitle());
    Files.writeString(vMetaB, "<wspMeta title='B'><wspType key='fs' lang='fr' version='1.2'/></wspMeta>");
    // The rewritten file uses double quotes and still holds the 1.2 type taken from the file
    // written just before.
    vDefB.updateWspParams(Map.of("title", "Notes"));
    assertEquals("1.2", vDefB.getWspType().getVersion().toString());
    assertTrue(Files.readString(vMetaB).contains("<wspType key=\"fs\" lang=\"fr\" version=\"1.2\""), Files.readString(vMetaB));
  }

  @Test
  void deleteDropsOnlyTheFoldersAskedAndRefusesUnknownAndDoubleCodes() throws Exception {
    // One workspace with separate content and gen folders, and a file in content.
    runBatch("<registerWspFs wspCode='a' wspFolderContent='" + fTmp.resolve("ac") + "' wspFolderGen='" + fTmp.resolve("ag") + "'/>");
    Files.writeString(fTmp.resolve("ac/f.txt"), "x");
    List<String> vEvents = new ArrayList<String>();
    // The order 5 given here is passed back to the listener as pOrder and shows in the event list.
    getRepos().getWspProvider().addWspDefListener((pEvent, pOrder) -> vEvents.add(pEvent.getEventType() + " " + pOrder), 5);
    // haltOnError false runs all three commands despite failures. Registering a again fails, the
    // first delete drops a with its content, and the second finds a unknown.
    String vResp = runBatch("<sequence haltOnError='false'><registerWspFs wspCode='a'/><deleteWsp wspCode='a' dropContent='true'/><deleteWsp wspCode='a'/></sequence>");
    assertTrue(vResp.matches("(?s).*<registerWspFs status=\"Failed\"><error msg=\"[^\"]*'a' already exists.\"/>.*<deleteWsp status=\"Finished\">.*<deleteWsp status=\"Failed\"><error msg=\"[^\"]*'a' unknown.\"/>.*"), vResp);
    assertFalse(Files.exists(fTmp.resolve("ac")));
    // dropContent removes the content folder only; the gen folder stays.
    assertTrue(Files.isDirectory(fTmp.resolve("ag")));
    assertNull(getRepos().getWsp("a", true));
    // Only the delete that succeeded fires an event.
    assertEquals(List.of(WspDefEvent.TYPE_DELETED + " 5"), vEvents);
  }
}
