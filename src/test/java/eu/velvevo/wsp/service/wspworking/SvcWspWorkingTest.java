/*
 * Tests the wspWorking WebSocket service, through which clients tell each other their state (r, w,
 * l or empty) on a workspace file. start points the repositories at the temporary folder, starts
 * the server, registers workspace docs by batch, writes docs/f.txt and keeps its last-modified
 * time. It then connects c1 with the base token and c2 with a token made for the given account,
 * and waits for both. send and json complete the short message form with the svc field and swap
 * the quotes. expect compares the next message a client gets, waiting up to five seconds, with the
 * expected one as parsed objects, so key order doesn't matter.
 */
package eu.velvevo.wsp.service.wspworking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.execframe.websocket.WsTestBase;
import eu.velvevo.core.service.token.SvcToken;
import eu.velvevo.wsp.repos.SvcRepositoryLoader;

/**
 * Two clients, c1 (anonymous, labelled "Tab") and c2, on the file "docs/f.txt" of a workspace
 * registered by a batch. Messages are written with ' for ", without their "svc".
 */
class SvcWspWorkingTest extends WsTestBase {

  @TempDir
  Path fTmp;

  WsClient fC1, fC2;

  /**
   * Last-modified time of docs/f.txt in milliseconds as read from disk; answers carry it as
   * lastModif.
   */
  long fDt;

  @SuppressWarnings("unchecked")
  protected void start(File pConfig, String pAccount2) throws Exception {
    System.setProperty(SvcRepositoryLoader.PROP_reposFolder, fTmp.resolve("repos").toString());
    startServer(pConfig);
    assertTrue(registerDocs("").contains("Finished"));
    Files.writeString(fTmp.resolve("docs/f.txt"), "x");
    fDt = fTmp.resolve("docs/f.txt").toFile().lastModified();
    // The token service is taken from the universe so c2 can connect as pAccount2, while c1 uses
    // the base class's token.
    SvcToken<String> vTokens = (SvcToken<String>) getUniverse().getService("token");
    fC1 = connect(ORIGIN, "tk=" + token() + "&clId=c1&clLabel=Tab");
    fC2 = connect(ORIGIN, "tk=" + vTokens.newToken(pAccount2) + "&clId=c2");
    // Tests send only once both clients are connected.
    waitClients(2);
  }

  protected String registerDocs(String pBefore) throws Exception {
    return get("/web/batch", "param", "<sequence>" + pBefore + "<registerWspFs wspCode='docs' wspFolderContent='" + fTmp.resolve("docs") + "'/></sequence>").body();
  }

  protected static Object json(String pMsg) {
    // The opening brace is replaced by one that adds svc wspWorking, then every ' becomes ". For
    // example, {'type':'init'} becomes {"svc":"wspWorking","type":"init"}.
    return CdmObjectBuilder.parseCdmOrJson(("{'svc':'wspWorking'," + pMsg.substring(1)).replace('\'', '"'));
  }

  protected static void send(WsClient pClient, String pMsg) throws Exception {
    pClient.fSession.getBasicRemote().sendText(("{'svc':'wspWorking'," + pMsg.substring(1)).replace('\'', '"'));
  }

  protected static void expect(WsClient pClient, String pMsg) throws Exception {
    // poll returns null after five seconds with no message, so a missing answer ends the wait
    // instead of blocking the test.
    assertEquals(json(pMsg), CdmObjectBuilder.parseCdmOrJson(pClient.fMsgs.poll(5, TimeUnit.SECONDS)));
  }

  /** The state message of c1 or c2 (c2 of that account) to the other. */
  protected static String stateOf(String pClient, String pState, String pAccount) {
    // c1 also carries its clLabel Tab, while c2 has none. An empty state tells that the client has
    // left the uri.
    return "{'type':'state','uri':'docs/f.txt','state':'" + pState + "','account':'" + pAccount + "','clId':'" + pClient + (pClient.equals("c1") ? "','clLabel':'Tab'}" : "'}");
  }

  @Test
  void initAnswersEachUriAndReplacesTheStatesOfTheClient() throws Exception {
    start(SAMPLE_CONFIG, "anonymous");
    send(fC1, "{'type':'init','uris':{'docs/f.txt':'r'}}");
    // c1 is alone on the file, so its answer has lastModif and no states.
    expect(fC1, "{'type':'init','uris':{'docs/f.txt':{'lastModif':" + fDt + "}}}");
    send(fC2, "{'type':'init','uris':{'docs/f.txt':'w','gone/f.txt':'r'}}");
    // c2 sees c1's state. The uri under an unknown workspace gets lastModif -1 and a perm
    // rejection, and c1 is told that c2 now holds w.
    expect(fC2, "{'type':'init','uris':{'docs/f.txt':{'lastModif':" + fDt + ",'states':[{'account':'anonymous','clId':'c1','clLabel':'Tab','state':'r'}]},"
        + "'gone/f.txt':{'lastModif':-1,'reject':'perm'}}}");
    expect(fC1, stateOf("c2", "w", "anonymous"));
    // An init with no uris replaces all of c2's states, so c1 is told that c2's state is now
    // empty.
    send(fC2, "{'type':'init','uris':{}}");
    expect(fC2, "{'type':'init','uris':{}}");
    expect(fC1, stateOf("c2", "", "anonymous"));
  }

  @Test
  void stateIsToldToTheOthersOnTheUri() throws Exception {
    start(SAMPLE_CONFIG, "anonymous");
    send(fC1, "{'type':'init','uris':{'docs/f.txt':'l'}}");
    // The init answer is thrown away; only the state messages that follow are checked.
    fC1.fMsgs.poll(5, TimeUnit.SECONDS);
    send(fC2, "{'type':'state','uri':'docs/f.txt','state':'r'}");
    expect(fC1, stateOf("c2", "r", "anonymous"));
    send(fC2, "{'type':'state','uri':'docs/f.txt','state':''}");
    expect(fC1, stateOf("c2", "", "anonymous"));
  }

  @Test
  void statesListsTheStatesOfTheOthers() throws Exception {
    start(SAMPLE_CONFIG, "anonymous");
    send(fC1, "{'type':'init','uris':{'docs/f.txt':'r'}}");
    fC1.fMsgs.poll(5, TimeUnit.SECONDS);
    // The answer echoes reqId next to the uri. For an unknown uri it has neither lastModif nor
    // states.
    send(fC2, "{'type':'states','uri':'docs/f.txt','reqId':7}");
    expect(fC2, "{'type':'states','reqId':7,'uri':'docs/f.txt','lastModif':" + fDt + ",'states':[{'state':'r','account':'anonymous','clId':'c1','clLabel':'Tab'}]}");
    send(fC2, "{'type':'states','uri':'gone/f.txt','reqId':8}");
    expect(fC2, "{'type':'states','reqId':8,'uri':'gone/f.txt'}");
  }

  @Test
  void statesOfAClosedClientAndOfADeletedWorkspaceGo() throws Exception {
    start(SAMPLE_CONFIG, "anonymous");
    send(fC1, "{'type':'init','uris':{'docs/f.txt':'w'}}");
    fC1.fMsgs.poll(5, TimeUnit.SECONDS);
    send(fC2, "{'type':'state','uri':'docs/f.txt','state':'r'}");
    expect(fC1, stateOf("c2", "r", "anonymous"));
    // Closing c1's session makes the server tell c2 that c1's state is now empty.
    fC1.fSession.close();
    expect(fC2, stateOf("c1", "", "anonymous"));
    // The batch deletes docs and registers it again on the same folder. f.txt and its date stay,
    // while the states kept for it are gone.
    assertTrue(registerDocs("<deleteWsp wspCode='docs'/>").contains("<registerWspFs status=\"Finished\">"));
    // c1 reconnects, and waitClients(2) counts it with c2, which is still connected.
    fC1 = connect(ORIGIN, "tk=" + token() + "&clId=c1");
    waitClients(2);
    send(fC1, "{'type':'states','uri':'docs/f.txt','reqId':1}");
    expect(fC1, "{'type':'states','reqId':1,'uri':'docs/f.txt','lastModif':" + fDt + ",'states':[]}");
  }

  @Test
  void secondWriterIsRefused() throws Exception {
    start(SAMPLE_CONFIG, "anonymous");
    send(fC1, "{'type':'init','uris':{'docs/f.txt':'w'}}");
    fC1.fMsgs.poll(5, TimeUnit.SECONDS);
    send(fC2, "{'type':'init','uris':{'docs/f.txt':'w'}}");
    // c1 already holds w, so c2's w is rejected as a conflict, and the answer lists the current
    // states.
    expect(fC2, "{'type':'init','uris':{'docs/f.txt':{'lastModif':" + fDt + ",'reject':'conflict','states':[{'account':'anonymous','clId':'c1','clLabel':'Tab','state':'w'}]}}}");
    // The refused w sent as a state is not passed on, so the next message c1 gets is c2's r.
    send(fC2, "{'type':'state','uri':'docs/f.txt','state':'w'}");
    send(fC2, "{'type':'state','uri':'docs/f.txt','state':'r'}");
    expect(fC1, stateOf("c2", "r", "anonymous"));
  }

  @Test
  void stateWithoutItsPermissionIsRefused() throws Exception {
    // ann's role grants read.node, the parent of the reading permissions, not of the writing one.
    start(copySampleConfig(fTmp, "<universe code=\"main\">", "<universe code=\"main\"><role code=\"reader\" grant=\"read.node\"/><user account=\"ann\" roles=\"reader\"/>"), "ann");
    send(fC1, "{'type':'init','uris':{'docs/f.txt':'l'}}");
    fC1.fMsgs.poll(5, TimeUnit.SECONDS);
    // ann's w is rejected with perm, and c1's l is still listed.
    send(fC2, "{'type':'init','uris':{'docs/f.txt':'w'}}");
    expect(fC2, "{'type':'init','uris':{'docs/f.txt':{'lastModif':" + fDt + ",'reject':'perm','states':[{'account':'anonymous','clId':'c1','clLabel':'Tab','state':'l'}]}}}");
    // As with a conflict, the refused w is not told to c1, and the r that follows carries account
    // ann.
    send(fC2, "{'type':'state','uri':'docs/f.txt','state':'w'}");
    send(fC2, "{'type':'state','uri':'docs/f.txt','state':'r'}");
    expect(fC1, stateOf("c2", "r", "ann"));
  }
}
