/*
 * Writes the HTTP response for an SvcExecutorDialog, choosing the format by its action code.
 * Searches return a JSON object with a "jobs" array, stats return queue and failure counts,
 * DeleteJob answers with a bare status, MoveJobInQueue returns the new queue offset, and every
 * other action returns one job as JSON. Actions on a job answer 404 when the dialog has no job
 * handler. Any exception during this becomes a 500 response.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobFinder;
import eu.velvevo.core.executor.IJobHandler;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcExecutorSender extends SenderHttpResponseBase {
  
  public static final SvcExecutorSender SINGLETON = new SvcExecutorSender();
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcExecutorDialog vDialog = (SvcExecutorDialog)pDialog;
    try {
      String vCdAction = vDialog.getCdAction();
      
      if (vCdAction.equals("FindJobs") || vCdAction.equals("FindMyJobs")) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (Writer vWriter = getWriterUTF8(pResp)) {
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.startObject();
          vJsonWriter.key("jobs").startArray();
          Iterator<IJobHandler> vIt = vDialog.findJobs();
          while (vIt.hasNext()) vIt.next().toJson(vJsonWriter, true);
          vJsonWriter.endArray();
          vJsonWriter.endObject();
        }
        
      } else if (vCdAction.equals("GetStats") || vCdAction.equals("FreezeExecutor")) {

        // Both views are adapted from the executor; only the freezable one is checked for null, so
        // "frozen" is omitted when the executor cannot be frozen.
        IJobFinder vJobFinder = vDialog.getService().getExecutor().getAdapted(IJobFinder.class);
        IExecutor.IJobExecutorFreezable vJobFreezable = vDialog.getService().getExecutor().getAdapted(IExecutor.IJobExecutorFreezable.class);
        
        pResp.setContentType("application/json; charset=UTF-8");

        try (Writer vWriter = getWriterUTF8(pResp)) {
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          vJsonWriter.startObject();
          if (vJobFreezable != null) vJsonWriter.key("frozen").valBoolean(vJobFreezable.isFrozen());
          vJsonWriter.key("countInQueue").valNumber(vJobFinder.countInQueueJobs());
          vJsonWriter.key("countFailed").valNumber(vJobFinder.countFailedJobs());
          vJsonWriter.endObject();
        }
        
      } else if(vCdAction.equals("DeleteJob")) {
        IJobHandler vJobH = vDialog.getJobHandler();
        if (vJobH != null) {
          // A job that was found gives 204 if deleted and 409 if not; a missing job gives 404.
          sendSimpleStatus(vDialog.isJobDeleted() ? 204 : 409, pResp);
        } else {
          sendSimpleStatus(404, pResp);
        }
        
      } else if(vCdAction.equals("MoveJobInQueue")) {
        IJobHandler vJobH = vDialog.getJobHandler();
        if (vJobH != null) {
          pResp.setContentType("application/json; charset=UTF-8");
          try (Writer vWriter = getWriterUTF8(pResp)) {
            IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
            vJsonWriter.startObject();
            // The job's offset in the queue after the move, as computed by the dialog.
            vJsonWriter.key("newOffsetInQueue").valNumber(vDialog.getJobOffsetAfterMove());
            vJsonWriter.endObject();
          }
        } else {
          sendSimpleStatus(404, pResp);
        }
        
      } else {
        // GetJob, ForceExecuteJob, ScheduleJob, CreateJob and any other action land here and
        // return the job alone.
        IJobHandler vJobH = vDialog.getJobHandler();
        if (vJobH != null) {
          pResp.setContentType("application/json; charset=UTF-8");
          try (Writer vWriter = getWriterUTF8(pResp)) {
            IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
            vDialog.getJobHandler().toJson(vJsonWriter, false);
          }
        } else {
          sendSimpleStatus(404, pResp);
        }
        
      }
    } catch (Exception e) {
      // The message comes from LogMgr for the caught exception.
      sendError500(LogMgr.getMessage(e), pResp);
    }
  }
}
