/*
 * Drives the executor admin service over HTTP on a started server, always in the same loop: create
 * a job through CreateJob, poll GetJob until it reaches an expected status, then check its tries,
 * result, queue position or the error code. The helpers stack on one another. exec sends the raw
 * GET to /admin/executor, json requires a 200 and parses the body, and createJob and waitJob build
 * on json. lastTry and ids pick fields out of the parsed maps. Jobs run apart from the request
 * that creates them, so each assertion on a result comes after a waitJob.
 */
package eu.velvevo.core.service.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.velvevo.chain.jetty.ServerTestBase;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.JsonSerializer;

class SvcExecutorTest extends ServerTestBase {

  /**
   * Returns the raw response so that tests can check codes such as 204, 404, 409 or 500, which
   * json would turn into a failed assertion.
   */
  protected HttpResponse<String> exec(String... pParams) throws Exception {
    return get("/admin/executor", pParams);
  }

  protected Map<String, Object> json(String... pParams) throws Exception {
    HttpResponse<String> vResp = exec(pParams);
    // The body is the failure message, so a refused request shows the server's error text in the
    // test report.
    assertEquals(200, vResp.statusCode(), vResp.body());
    return (Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(vResp.body());
  }

  protected Map<String, Object> createJob(String pJobDef, Map<String, Object> pProps, String... pParams) throws Exception {
    // jobDatas carries the definition code and the props as one JSON string, and any extra pairs
    // such as date follow it; Map.of rejects null, so pProps must be a map, possibly empty.
    List<String> vParams = new ArrayList<>(List.of("cdaction", "CreateJob", "jobDatas", JsonSerializer.stringify(Map.of("jobDef", pJobDef, "jobProps", pProps))));
    vParams.addAll(List.of(pParams));
    return json(vParams.toArray(new String[0]));
  }

  protected Map<String, Object> waitJob(Object pId, String... pStatus) throws Exception {
    Map<String, Object> vJob = null;
    // 500 polls with 20 ms sleeps give a job at least ten seconds, plus the request time, to reach
    // a wanted status.
    for (int i = 0; i < 500; i++) {
      vJob = json("cdaction", "GetJob", "jobId", (String) pId);
      // Any of the given statuses ends the wait, so callers pass both "done" and "failed" when
      // either end is possible and then assert which one came.
      if (List.of(pStatus).contains(vJob.get("lastStatus"))) return vJob;
      Thread.sleep(20);
    }
    // The last job fetched becomes the error message, showing the status the job was stuck in.
    throw new AssertionError(vJob);
  }

  protected static Map<String, Object> lastTry(Map<String, Object> pJob) {
    // The last entry of tries is the latest attempt; on a job that never ran the list is empty and
    // get(-1) throws IndexOutOfBoundsException.
    List<Map<String, Object>> vTries = (List<Map<String, Object>>) pJob.get("tries");
    return vTries.get(vTries.size() - 1);
  }

  protected List<Object> ids(Map<String, Object> pFound) {
    List<Object> vIds = new ArrayList<>();
    // Keeps the order of the service's "jobs" list, so tests can assert on both membership and
    // order.
    for (Map<String, Object> vJob : (List<Map<String, Object>>) pFound.get("jobs")) vIds.add(vJob.get("id"));
    return vIds;
  }

  @Test
  void createJobRunsABatchThenGetJobGivesItsResult() throws Exception {
    startServer(SAMPLE_CONFIG);
    // With no date the job runs at once; the test expects a request without login to be credited
    // to the anonymous account.
    Map<String, Object> vJob = createJob("batch", Map.of("batch", "<sequence><publishLog level='Info' msg='Hello'/></sequence>"));
    assertEquals("anonymous", vJob.get("createdBy"));
    vJob = waitJob(vJob.get("id"), "done");
    assertEquals(Map.of("success", "finished", "system", "<sequence status=\"Finished\"><publishLog status=\"Finished\"></publishLog></sequence>"), lastTry(vJob).get("result"));
    // A try the executor started by itself carries no "by", unlike a forced run.
    assertNull(lastTry(vJob).get("by"));
  }

  @Test
  void scheduleJobThenForceExecuteJob() throws Exception {
    startServer(SAMPLE_CONFIG);
    // One hour ahead keeps the job planned for the whole test.
    long vDate = System.currentTimeMillis() + 3600000;
    Map<String, Object> vJob = createJob("batch", Map.of("batch", "<publishLog level='Info' msg='planned'/>"), "date", String.valueOf(vDate));
    assertEquals("planned", vJob.get("lastStatus"));
    assertEquals(vDate, ((Number) vJob.get("planned")).longValue());
    assertEquals(List.of(), vJob.get("tries"));
    String vId = (String) vJob.get("id");
    // Rescheduling replaces the planned time: here it moves one minute later, to vDate + 60000.
    vJob = json("cdaction", "ScheduleJob", "jobId", vId, "date", String.valueOf(vDate + 60000));
    assertEquals(vDate + 60000, ((Number) vJob.get("planned")).longValue());

    // A forced run ignores the planned date, and its try records the caller's account as "by".
    json("cdaction", "ForceExecuteJob", "jobId", vId);
    vJob = waitJob(vId, "done");
    assertEquals("anonymous", lastTry(vJob).get("by"));

    // A past date runs the job at once, by the timer, on behalf of its creator.
    json("cdaction", "ScheduleJob", "jobId", vId, "date", "1");
    // waitJob returns at once because the forced run already left the status "done", so this loop
    // keeps polling until the timer's second try appears.
    for (int i = 0; i < 500 && ((List<?>) vJob.get("tries")).size() < 2; i++) vJob = waitJob(vId, "done");
    assertEquals(2, ((List<?>) vJob.get("tries")).size());
    assertNull(lastTry(vJob).get("by"));
  }

  @Test
  void deleteJobAnswers204Then404And409WhileItRuns() throws Exception {
    startServer(SAMPLE_CONFIG);
    // Planned an hour ahead so that the job cannot start before it is deleted.
    Object vId = createJob("batch", Map.of("batch", "<publishLog/>"), "date", String.valueOf(System.currentTimeMillis() + 3600000)).get("id");
    // The first delete answers 204; the second delete and a get then answer 404, which shows the
    // job is gone.
    assertEquals(204, exec("cdaction", "DeleteJob", "jobId", (String) vId).statusCode());
    assertEquals(404, exec("cdaction", "DeleteJob", "jobId", (String) vId).statusCode());
    assertEquals(404, exec("cdaction", "GetJob", "jobId", (String) vId).statusCode());

    // The one-second sleep leaves time to see "launched" and try the delete while the job runs.
    vId = createJob("batch", Map.of("batch", "<beanshell>Thread.sleep(1000);</beanshell>")).get("id");
    waitJob(vId, "launched");
    assertEquals(409, exec("cdaction", "DeleteJob", "jobId", (String) vId).statusCode());
    // Waits for the end so that the running job finishes before the test does.
    waitJob(vId, "done");
  }

  @Test
  void moveJobInQueueBehindAFrozenExecutor() throws Exception {
    startServer(SAMPLE_CONFIG);
    // While frozen the executor leaves queued jobs alone, so the three jobs stay queued in
    // creation order [0, 1, 2].
    json("cdaction", "FreezeExecutor");
    List<Object> vIds = new ArrayList<>();
    for (int i = 0; i < 3; i++) vIds.add(createJob("batch", Map.of("batch", "<publishLog level='Info' msg='" + i + "'/>")).get("id"));
    // Offset 0 moves job 2 to the head: the queue becomes [2, 0, 1].
    assertEquals(Map.of("newOffsetInQueue", 0), json("cdaction", "MoveJobInQueue", "jobId", (String) vIds.get(2), "jobDatas", "0"));
    // Offset 5 is past the end, and the answer is the last index 2; job 1 stays last, so the queue
    // stays [2, 0, 1].
    assertEquals(Map.of("newOffsetInQueue", 2), json("cdaction", "MoveJobInQueue", "jobId", (String) vIds.get(1), "jobDatas", "5"));
    assertEquals(List.of(vIds.get(2), vIds.get(0), vIds.get(1)), ids(json("cdaction", "FindJobs", "criterions", "{\"inQueue\":true}")));
    // Out of the queue, the job fails.
    assertEquals(Map.of("newOffsetInQueue", -1), json("cdaction", "MoveJobInQueue", "jobId", (String) vIds.get(0), "jobDatas", "-1"));
    // The job taken out with offset -1 ends failed with this error text on its last try.
    assertEquals("Removed from the queue.", lastTry(waitJob(vIds.get(0), "failed")).get("error"));
    // Once job 0 is gone the queue is [2, 1], and "first":1 skips one entry, leaving [1].
    assertEquals(List.of(vIds.get(1)), ids(json("cdaction", "FindJobs", "criterions", "{\"inQueue\":true,\"first\":1}")));

    // param "false" unfreezes the executor, and both queued jobs then run.
    json("cdaction", "FreezeExecutor", "param", "false");
    waitJob(vIds.get(1), "done");
    waitJob(vIds.get(2), "done");
    // A job that has already run is out of the queue, so moving it answers -1, as for a removal.
    assertEquals(Map.of("newOffsetInQueue", -1), json("cdaction", "MoveJobInQueue", "jobId", (String) vIds.get(2), "jobDatas", "0"));
  }

  @Test
  void findJobsAndFindMyJobsWithCriterions() throws Exception {
    startServer(SAMPLE_CONFIG);
    Object vDone = createJob("batch", Map.of("batch", "<publishLog/>")).get("id");
    // The test expects a beanshell step returning the string "no" to end the job as failed.
    Object vFailed = createJob("batch", Map.of("batch", "<beanshell>\"no\"</beanshell>")).get("id");
    waitJob(vDone, "done");
    waitJob(vFailed, "failed");
    // status takes a list; "planned" matches nothing here, so only the failed job is found.
    assertEquals(List.of(vFailed), ids(json("cdaction", "FindJobs", "criterions", "{\"status\":[\"failed\",\"planned\"]}")));
    Map<String, Object> vFound = json("cdaction", "FindMyJobs", "criterions", "{\"status\":[\"done\"]}");
    assertEquals(List.of(vDone), ids(vFound));
    // The stored props hold svcBatch as well as the batch prop that was given.
    assertEquals(Map.of("batch", "<publishLog/>", "svcBatch", "batch"), ((List<Map<String, Object>>) vFound.get("jobs")).get(0).get("jobProps"));
    // Both jobs were created by anonymous and come back in creation order.
    assertEquals(List.of(vDone, vFailed), ids(json("cdaction", "FindJobs", "criterions", "{\"account\":\"anonymous\"}")));
    // max 1 keeps only the first of the caller's jobs.
    assertEquals(List.of(vDone), ids(json("cdaction", "FindMyJobs", "criterions", "{\"max\":1}")));
    assertEquals(List.of(), ids(json("cdaction", "FindJobs", "criterions", "{\"account\":\"bob\"}")));
    // A createdAfter of now excludes both jobs, which were created earlier.
    assertEquals(List.of(), ids(json("cdaction", "FindJobs", "criterions", "{\"createdAfter\":" + System.currentTimeMillis() + "}")));
    // Without criterions every job is listed.
    assertEquals(List.of(vDone, vFailed), ids(json("cdaction", "FindJobs")));
  }

  @Test
  void getStatsAndFreezeExecutor() throws Exception {
    startServer(SAMPLE_CONFIG);
    // With no cdaction the service answers with the stats, as GetStats does.
    assertEquals(Map.of("frozen", false, "countInQueue", 0, "countFailed", 0), json());
    // FreezeExecutor answers with the stats after the change.
    assertEquals(Map.of("frozen", true, "countInQueue", 0, "countFailed", 0), json("cdaction", "FreezeExecutor"));
    Object vId = createJob("batch", Map.of("batch", "<beanshell>\"no\"</beanshell>")).get("id");
    // While frozen the new job stays queued, so countInQueue is 1.
    assertEquals(Map.of("frozen", true, "countInQueue", 1, "countFailed", 0), json("cdaction", "GetStats"));
    json("cdaction", "FreezeExecutor", "param", "false");
    waitJob(vId, "failed");
    assertEquals(Map.of("frozen", false, "countInQueue", 0, "countFailed", 1), json("cdaction", "GetStats"));
  }

  @Test
  void unknownJobIdAnswers404() throws Exception {
    startServer(SAMPLE_CONFIG);
    // Every action also gets date and jobDatas, so only the unknown id is left to refuse.
    for (String vCdAction : List.of("GetJob", "ForceExecuteJob", "ScheduleJob", "DeleteJob", "MoveJobInQueue")) {
      // The action name is the failure message, showing which action answered otherwise.
      assertEquals(404, exec("cdaction", vCdAction, "jobId", "noSuchJob", "date", "1", "jobDatas", "0").statusCode(), vCdAction);
    }
  }

  @Test
  void jobDefsCheckTheirPermissionAndAddTheirProps(@TempDir Path pTmp) throws Exception {
    // The second string adds two definitions: opsHello, which needs edit.job and carries a fixed
    // batch prop written as XML, and sysBatch, which needs adminSyst; it also grants edit.job to
    // anonymous through the ops role.
    String vJobDef = "<jobDef code=\"batch\" class=\"eu.velvevo.core.executor.BatchJob\" addProps='{\"svcBatch\":\"batch\"}'/>";
    startServer(copySampleConfig(pTmp, vJobDef + "\n  </service>", vJobDef
        + "<jobDef code=\"opsHello\" class=\"eu.velvevo.core.executor.BatchJob\" perm=\"edit.job\" permFromClass=\"eu.velvevo.core.service.executor.SvcExecutor_Perms\""
        + " addProps='{\"svcBatch\":\"batch\"}'><xmlProp key=\"batch\"><sequence xmlns:x=\"urn:x\" x:a=\"1\"><publishLog msg=\"a &amp; b\"/></sequence></xmlProp></jobDef>"
        + "<jobDef code=\"sysBatch\" class=\"eu.velvevo.core.executor.BatchJob\" perm=\"adminSyst\"/>"
        + "</service><role code=\"ops\" grant=\"edit.job\"/><user account=\"anonymous\" roles=\"ops\"/>"));
    // The static props go over those of the job.
    Map<String, Object> vJob = createJob("opsHello", Map.of("batch", "<beanshell>\"no\"</beanshell>"));
    // Either end is accepted here; the result then shows which batch ran.
    vJob = waitJob(vJob.get("id"), "done", "failed");
    // The result is that of the sequence from the xmlProp, not of the beanshell given at creation.
    assertEquals("<sequence status=\"Finished\"><publishLog status=\"Finished\"></publishLog></sequence>", ((Map<String, Object>) lastTry(vJob).get("result")).get("system"));
    Map<String, Object> vProps = (Map<String, Object>) ((List<Map<String, Object>>) json("cdaction", "FindJobs").get("jobs")).get(0).get("jobProps");
    // The stored prop is the serialized XML: the namespace declaration, the prefixed attribute and
    // the escaped ampersand are kept, and the empty element is written with a closing tag.
    assertEquals("<sequence xmlns:x=\"urn:x\" x:a=\"1\"><publishLog msg=\"a &amp; b\"></publishLog></sequence>", vProps.get("batch"));

    // anonymous lacks adminSyst, so creating a sysBatch job is refused, which the test sees as
    // 500.
    assertEquals(500, exec("cdaction", "CreateJob", "jobDatas", "{\"jobDef\":\"sysBatch\",\"jobProps\":{\"batch\":\"<publishLog/>\"}}").statusCode());
    // An unknown definition is refused with 500 as well.
    assertEquals(500, exec("cdaction", "CreateJob", "jobDatas", "{\"jobDef\":\"noSuchDef\"}").statusCode());
    // Neither refused request left a job behind.
    assertEquals(List.of(vJob.get("id")), ids(json("cdaction", "FindJobs")));

    // With enhanced security, each action needs its permission: "ops" may edit jobs, not see them.
    System.setProperty("velvevo.enhancedSecurity", "true");
    try {
      // createJob goes through json and so asserts 200: the edit permission alone is enough to
      // create.
      createJob("opsHello", Map.of());
      assertEquals(500, exec("cdaction", "GetStats").statusCode());
      assertEquals(500, exec("cdaction", "FindMyJobs").statusCode());
    } finally {
      // Cleared in finally so that the property does not reach the other tests run in the same
      // JVM.
      System.clearProperty("velvevo.enhancedSecurity");
    }
  }

  @Test
  void aJobThatFailsOrThrows() throws Exception {
    startServer(SAMPLE_CONFIG);
    // With no batch prop the run throws; the test expects a failed job with no result and a
    // NullPointerException in its error.
    Map<String, Object> vJob = waitJob(createJob("batch", Map.of()).get("id"), "done", "failed");
    assertEquals("failed", vJob.get("lastStatus"));
    assertNull(lastTry(vJob).get("result"));
    assertTrue(((String) lastTry(vJob).get("error")).contains("NullPointerException"), vJob.toString());

    // The other props are variables of the batch, which runs on behalf of the creator of the job.
    vJob = createJob("batch", Map.of("who", "World", "batch", "<sequence haltOnError='false'><callDialog svcCode='maintenance'>"
        + "<param key='cdaction' value='SetMaintenanceMode'/><param key='param'>${who}</param></callDialog>"
        + "<beanshell>eu.velvevo.commons.user.ThreadUser.getUser().getAccount()</beanshell></sequence>"));
    // haltOnError='false' lets the sequence go on after a step fails.
    vJob = waitJob(vJob.get("id"), "done", "failed");
    assertEquals("failed", vJob.get("lastStatus"));
    // The callDialog step finished while the beanshell step failed, making the whole run
    // finalFailure; the account it returned, anonymous, shows up as its error message.
    assertEquals(Map.of("success", "finalFailure", "system", "<sequence status=\"Failed\"><callDialog status=\"Finished\"></callDialog>"
        + "<beanshell status=\"Failed\"><error msg=\"anonymous\"/></beanshell></sequence>"), lastTry(vJob).get("result"));
    // ${who} was replaced by "World" before the call, so maintenance mode now holds that message.
    assertEquals("{\"msg\":\"World\"}", get("/admin/maintenance").body());
  }
}
