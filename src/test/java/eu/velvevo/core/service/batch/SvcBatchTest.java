/*
 * Runs batches through the admin batch service of a started server and checks the rich status XML
 * it answers and the log records it writes. Each test starts the server from the sample config,
 * then hooks fHandler on LogMgr.sLogger, which appends each record to fLog as level plus message.
 * The handler is removed after each test, while ServerTestBase stops the server. The tests cover
 * ant, beanshell, callDialog, user import and rename, publishLog, try with failed and finally,
 * halting on error, unknown tasks and variable replacement.
 */
package eu.velvevo.core.service.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eu.velvevo.chain.jetty.ServerTestBase;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.universe.IUniverse;

class SvcBatchTest extends ServerTestBase {

  /**
   * A Vector, whose methods are synchronized, because records may be published from the server's
   * threads.
   */
  protected final List<String> fLog = new Vector<String>();

  protected final Handler fHandler = new Handler() {
    @Override
    public void publish(LogRecord pRecord) {
      // Recorded as level name, a space, then the message, which is the form the assertions
      // compare with.
      fLog.add(pRecord.getLevel() + " " + pRecord.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  };

  @BeforeEach
  void start() throws Exception {
    startServer(SAMPLE_CONFIG);
    // Hooked after startup, so the records of starting the server stay out of fLog.
    LogMgr.sLogger.addHandler(fHandler);
  }

  @AfterEach
  void removeHandler() {
    // The logger is static, so the handler must come off to stop it collecting for later tests.
    LogMgr.sLogger.removeHandler(fHandler);
  }

  protected String runBatch(String pBatch) throws Exception {
    // Returns the body, which ends with the rich status XML of the batch's root task.
    return get("/admin/batch", "param", pBatch).body();
  }

  @Test
  void antTargetWritesFilesWithEchoAndTransform() throws Exception {
    // The ant paths below are relative and the files turn up in vDir, so the project's basedir
    // resolves to java.io.tmpdir, the parent of vDir.
    File vDir = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), "batch").toFile();
    String vName = vDir.getName();
    // The project writes an XML input and an XSLT stylesheet with echo, transforms one with the
    // other into out.txt, then echoes a message.
    String vResp = runBatch("<ant id='a'><project default='main' basedir='.'><target name='main'>"
        + "<echo file='" + vName + "/in.xml'><![CDATA[<p>World</p>]]></echo>"
        + "<echo file='" + vName + "/s.xsl'><![CDATA[<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>Hello <xsl:value-of select='p'/></xsl:template></xsl:stylesheet>]]></echo>"
        + "<transform style='" + vName + "/s.xsl' out='" + vName + "/out.txt'><srcNode file='" + vName + "/in.xml'/></transform>"
        + "<echo message='written'/></target></project></ant>");
    assertTrue(vResp.endsWith("<ant taskId=\"a\" status=\"Finished\"></ant>"), vResp);
    assertEquals("Hello World", Files.readString(new File(vDir, "out.txt").toPath()));
    // Ant's echo output reaches the log at WARNING, prefixed with ant [echo].
    assertTrue(fLog.contains("WARNING ant [echo] written"), fLog.toString());
    // The folder is deleted only when the assertions above pass.
    for (File vFile : vDir.listFiles()) vFile.delete();
    vDir.delete();
  }

  @Test
  void beanshellFinishesWithoutResultAndFailsWithOne() throws Exception {
    // haltOnError false runs both scripts. The first ends with a statement that gives no value,
    // and the second's last expression is a string.
    String vResp = runBatch("<sequence haltOnError='false'><beanshell>vTask.getStatus();\nSystem.out.println(\"ok\");</beanshell>"
        + "<beanshell>\"Wrong count: \" + (1 + 1)</beanshell></sequence>");
    // A script that gives no value finishes. One that yields a string fails with that string as
    // the error message, here with 1 + 1 computed to 2. The sequence is still Failed, though it
    // did not halt.
    assertTrue(vResp.endsWith("<sequence status=\"Failed\"><beanshell status=\"Finished\"></beanshell>"
        + "<beanshell status=\"Failed\"><error msg=\"Wrong count: 2\"/></beanshell></sequence>"), vResp);
  }

  @Test
  void callDialogSetsMaintenanceMode() throws Exception {
    // Calls the maintenance service as a dialog with cdaction and param as params, the second
    // taken from the element's text.
    String vResp = runBatch("<callDialog svcCode='maintenance'><param key='cdaction' value='SetMaintenanceMode'/><param key='param'>Back soon</param></callDialog>");
    assertTrue(vResp.endsWith("<callDialog status=\"Finished\"></callDialog>"), vResp);
    // The maintenance message is now served as JSON.
    assertEquals("{\"msg\":\"Back soon\"}", get("/admin/maintenance").body());
    // While maintenance mode is on, /web/quit answers 503.
    assertEquals(503, get("/web/quit", "cdaction", "KeepAlive").statusCode());
  }

  @Test
  void importUsersThenRenameOne() throws Exception {
    // The first import creates ann in category staff, bob, and sys in category system. The second
    // gives ann a nick, deletes bob (the spaces and line break around his name are ignored) and
    // runs disableAll on userType user. Then ann is renamed anna.
    String vResp = runBatch("<sequence><importUsers><createOrUpdate><list>"
        + "<map><str key='account'>ann</str><str key='userCateg'>staff</str></map>"
        + "<map><str key='account'>bob</str></map><map><str key='account'>sys</str><str key='userCateg'>system</str></map>"
        + "</list></createOrUpdate></importUsers>"
        + "<importUsers><createOrUpdate><list><map><str key='account'>ann</str><str key='nick'>Annie</str></map></list></createOrUpdate>"
        + "<delete> bob\n</delete><disableAll userType='user'/></importUsers>"
        + "<renameUsers><rename oldAccount='ann' newAccount='anna'/></renameUsers></sequence>");
    assertTrue(vResp.endsWith("<sequence status=\"Finished\"><importUsers status=\"Finished\"></importUsers>"
        + "<importUsers status=\"Finished\"></importUsers><renameUsers status=\"Finished\"></renameUsers></sequence>"), vResp);
    IUserMgr vUserMgr = getUniverse().getUserMgr();
    // After the rename, no user is left under the old name.
    assertNull(vUserMgr.getUser("ann"));
    assertNull(vUserMgr.getUser("bob"));
    IUser vAnna = vUserMgr.getUser("anna");
    // Updating only the nick left the category staff in place.
    assertEquals("staff", vAnna.getCateg());
    // Every user but the super admins and the "system" category is disabled.
    assertEquals(Set.of("anonymous", "anna"), accounts(vUserMgr, true, false));
    // sys, of category system, is the only user left enabled.
    assertEquals(Set.of("sys"), accounts(vUserMgr, false, true));
  }

  /**
   * Lists the accounts of the users picked by the two flags (disabled ones, enabled ones or both),
   * with the first two arguments left null.
   */
  protected Set<String> accounts(IUserMgr pUserMgr, boolean pDisabled, boolean pEnabled) {
    Set<String> vAccounts = new HashSet<String>();
    pUserMgr.getAdapted(IUsersBrowser.class).listUsers(null, null, pDisabled, pEnabled).forEachRemaining(u -> vAccounts.add(u.getAccount()));
    return vAccounts;
  }

  @Test
  void publishLogWritesTheLog() throws Exception {
    runBatch("<sequence><publishLog level='Info' msg='Batch done'/><publishLog msg='Batch warning'/></sequence>");
    // Level names map to java.util.logging levels, and with no level a record is logged at
    // WARNING.
    assertEquals(List.of("INFO Batch done", "WARNING Batch warning"), fLog);
  }

  @Test
  void tryRunsFailedAfterAFailingTaskAndFinallyAlways() throws Exception {
    // The beanshell fails, so publishLog skipped is not run; the failed block runs with err bound,
    // and then finally runs.
    String vResp = runBatch("<try errorVar='err'><beanshell>\"boom\"</beanshell><publishLog msg='skipped'/>"
        + "<failed><publishLog level='Info' msg='failed: ${err}'/></failed><finally><publishLog level='Info' msg='finally'/></finally></try>");
    assertTrue(vResp.endsWith("<try status=\"Failed\"><beanshell status=\"Failed\"><error msg=\"boom\"/></beanshell><publishLog status=\"Waiting\"></publishLog>"
        + "<failed><publishLog status=\"Finished\"></publishLog></failed><finally><publishLog status=\"Finished\"></publishLog></finally></try>"), vResp);
    // The value of ${err} is the try's rich status at the time of the failure: still Pending, with
    // every task after the failure Waiting.
    assertEquals(List.of("INFO failed: <try status=\"Pending\"><beanshell status=\"Failed\"><error msg=\"boom\"/></beanshell>"
        + "<publishLog status=\"Waiting\"></publishLog><failed><publishLog status=\"Waiting\"></publishLog></failed>"
        + "<finally><publishLog status=\"Waiting\"></publishLog></finally></try>", "INFO finally"), fLog);
    fLog.clear();

    // A task that throws: the try fails, runs its failed and finally tasks, and rethrows.
    vResp = runBatch("<sequence><try><callDialog svcCode='noSuchService'/><failed><publishLog level='Info' msg='failed'/></failed>"
        + "<finally><publishLog level='Info' msg='finally'/></finally></try></sequence>");
    // The unknown service makes callDialog throw while it is still Pending.
    assertTrue(vResp.contains("<try status=\"Failed\"><callDialog status=\"Pending\"></callDialog>"), vResp);
    // The rethrown exception is a NullPointerException, reported on the sequence.
    assertTrue(vResp.contains("<sequence status=\"Failed\"><error msg=\"java.lang.NullPointerException"), vResp);
    assertEquals(List.of("INFO failed", "INFO finally"), fLog);

    // With no failure, the failed block stays Waiting and finally still runs.
    vResp = runBatch("<try><publishLog level='Info' msg='main'/><failed><publishLog msg='failed'/></failed><finally><publishLog level='Info' msg='finally'/></finally></try>");
    assertTrue(vResp.endsWith("<try status=\"Finished\"><publishLog status=\"Finished\"></publishLog>"
        + "<failed><publishLog status=\"Waiting\"></publishLog></failed><finally><publishLog status=\"Finished\"></publishLog></finally></try>"), vResp);
  }

  @Test
  void unknownTaskElementRefusesTheBatch() throws Exception {
    // An unknown task element fails the parse of the whole batch, so the request answers 500.
    assertEquals(500, get("/admin/batch", "param", "<sequence><publishLog msg='never'/><noSuchTask/></sequence>").statusCode());
    assertTrue(fLog.stream().anyMatch(m -> m.startsWith("SEVERE " + "eu.velvevo.commons.util.lang.ScException: Unknown task 'noSuchTask' in batch service 'batch'.")), fLog.toString());
    // Nothing ran, not even the publishLog placed before the bad element.
    assertTrue(fLog.stream().noneMatch(m -> m.contains("never")));
  }

  @Test
  void variablesAreReplacedInAttributes() throws Exception {
    // As a job runs a batch: the variables of the context, then the task.
    SvcBatch vSvc = (SvcBatch) getUniverse().getService("batch");
    SvcBatchDialog vDialog = vSvc.newDialog();
    Context vCtx = new Context();
    vCtx.setUniverse(getUniverse());
    vDialog.setContext(vCtx);
    BatchContext vBatchContext = vSvc.createBatchContext().initContext(vDialog);
    vBatchContext.setVariable("who", "World", false);
    // This second set of who, with true, leaves World in place, as the log below shows.
    vBatchContext.setVariable("who", "Nobody", true);
    IBatchTask vTask = vSvc.parseTask(vDialog, new StringReader("<publishLog level='Info' msg='Hello ${who}, ${unknown}'/>"));
    vTask.setContext(vBatchContext);
    vTask.run();
    assertEquals(IBatchTask.StatusTask.Finished, vTask.getStatus());
    // ${who} is replaced, while ${unknown}, which names no variable, stays as written.
    assertEquals(List.of("INFO Hello World, ${unknown}"), fLog);
    XmlWriterAppendable vWriter = new XmlWriterAppendable(new StringBuilder());
    vTask.buildRichStatus(vWriter);
    // The rich status holds only the task's status, not its attributes.
    assertEquals("<publishLog status=\"Finished\"></publishLog>", vWriter.getAppendable().toString());
  }

  @Test
  void haltOnErrorStopsTheSequence() throws Exception {
    String vFail = "<beanshell>\"boom\"</beanshell><publishLog level='Info' msg='after'/>";
    // By default the sequence halts at the failure, so the next task stays Waiting and logs
    // nothing.
    assertTrue(runBatch("<sequence>" + vFail + "</sequence>").endsWith("<publishLog status=\"Waiting\"></publishLog></sequence>"));
    assertEquals(List.of(), fLog);
    // With haltOnError false the next task runs, but the sequence still ends Failed.
    assertTrue(runBatch("<sequence haltOnError='false'>" + vFail + "</sequence>").contains("<sequence status=\"Failed\">"));
    assertEquals(List.of("INFO after"), fLog);
  }
}
