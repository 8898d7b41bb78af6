/*
 * Batch task that deletes a workspace through the file-system workspace provider. initTask only
 * stores the workspace code and two flags from the task's XML attributes, and run later passes
 * them to the provider's deleteWsp. run sets the task to Pending, then to Finished, or to Failed
 * with the error message kept in fErrorMsg.
 */
package eu.velvevo.wsp.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.service.batch.BatchWspContext;
import eu.velvevo.wspfs.FsWspProvider;

import org.xml.sax.Attributes;

public class DeleteWspTask extends TaskBase {

  protected String fWspCode;
  protected boolean fDropContent = false;
  protected boolean fDropGen = false;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue("wspCode");
    // Boolean.parseBoolean gives false for a missing (null) attribute and for any text other than
    // "true" in any case, so an omitted flag passes false to deleteWsp.
    fDropContent = Boolean.parseBoolean(pAtts.getValue("dropContent"));
    fDropGen = Boolean.parseBoolean(pAtts.getValue("dropGenerations"));
    return null;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      // Either cast throws ClassCastException if the context or the provider is of another kind,
      // and the catch below turns that into a Failed status like any other error.
      IRepository vRepos = ((BatchWspContext) fBatchContext).getRepository();
      FsWspProvider vWspProv = (FsWspProvider) vRepos.getWspProvider();
      vWspProv.deleteWsp(fWspCode, fDropContent, fDropGen);
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      // The status is set in finally, so it leaves Pending whether the deletion returned or threw.
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public boolean isSynchRequired() {
    return true;
  }
}
