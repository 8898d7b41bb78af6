/*
 * Batch task that registers a workspace with the file-system workspace provider. The workspace
 * code and its content and generation folders are read as plain strings from the task's XML
 * attributes at init time. run hands them to the provider's hCreateWsp and reports Pending, then
 * Finished, or Failed with the error message kept in fErrorMsg.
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

public class RegisterWspFsTask extends TaskBase {

  protected String fWspCode;
  protected String fWspFolderContent;
  protected String fWspFolderGen;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue("wspCode");
    // Folder values are kept exactly as written, and are null when the attribute is absent;
    // nothing here checks them before they reach the provider.
    fWspFolderContent = pAtts.getValue("wspFolderContent");
    fWspFolderGen = pAtts.getValue("wspFolderGen");
    return null;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      // A context or provider of another kind makes a cast throw ClassCastException, which ends in
      // the Failed status below.
      IRepository vRepos = ((BatchWspContext) fBatchContext).getRepository();
      FsWspProvider vWspProv = (FsWspProvider) vRepos.getWspProvider();
      vWspProv.hCreateWsp(fWspCode, fWspFolderContent, fWspFolderGen, null);
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      // Set in finally, so the task never stays Pending once run returns or throws.
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public boolean isSynchRequired() {
    return true;
  }
}
