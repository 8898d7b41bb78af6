/*
 * Runs a batch script held in the job properties through a batch service of the universe, and
 * turns the task's final status into a job result. executeJob looks up the service named by the
 * svcBatch property. It builds a dialog context bound to either a forced exec frame or the
 * universe, plus the current thread user, then parses the batch text into a task. Every other
 * property becomes a task-context variable before the task runs synchronously on the calling
 * thread, and the task's rich XML status becomes the result message.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.universe.IUniverse;

import java.io.StringReader;
import java.util.Map;

public class BatchJob extends JobUniverse {
  public static final String PROP_svcBatch = "svcBatch";
  public static final String PROP_batch = "batch";
  public static final String PROP_forceExecFrame = "forceExecFrame";

  @SuppressWarnings("unchecked")
  @Override
  protected JobResult executeJob() throws Exception {
    IUniverse vUniverse = getUniverse();
    Map<String, Object> vProps = getProps();
    SvcBatch vSvc = (SvcBatch) vUniverse.getService((String) vProps.get(PROP_svcBatch));
    SvcBatchDialog vDialog = vSvc.newDialog();
    Context vCtx = new Context();
    String vExecFrameCode = (String) vProps.get(PROP_forceExecFrame);
    // When forceExecFrame is set, the context takes that exec frame instead of the universe; only
    // one of the two setters is called.
    if (vExecFrameCode != null) {
      vCtx.setContextExecFrame(getUniverse().getExecFrame(vExecFrameCode));
    } else {
      vCtx.setUniverse(vUniverse);
    }
    vCtx.setContextUser(ThreadUser.getUser());
    vDialog.setContext(vCtx);
    StringReader vReader = new StringReader((String) vProps.get(PROP_batch));
    BatchContext vTaskContext = vSvc.createBatchContext().initContext(vDialog);
    // Only the batch source and the service name are skipped, so for props {svcBatch, batch,
    // forceExecFrame, x} both forceExecFrame and x become task variables.
    for(Map.Entry<String, Object> vProp : vProps.entrySet()) {
      if(!vProp.getKey().equals(PROP_batch) && !vProp.getKey().equals(PROP_svcBatch)) vTaskContext.setVariable(vProp.getKey(), vProp.getValue(), false);
    }
    IBatchTask vTask = vSvc.parseTask(vDialog, vReader);
    vTask.setContext(vTaskContext);
    vTask.run();
    // The builder is borrowed from a pool and handed back by getStringAndFreeStringBuilder, which
    // also returns the written XML text.
    XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(PoolBuffers.popStringBuilder());
    vTask.buildRichStatus(vXmlWriter);
    String vMsg = PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) vXmlWriter.getAppendable());
    // Only Failed and Finished map to a result here; any other status after run() raises
    // ScException instead.
    switch(vTask.getStatus()) {
    case Failed:
      return new JobResult(JobResult.EJobSucess.finalFailure, vMsg);
    case Finished:
      return new JobResult(JobResult.EJobSucess.finished, vMsg);
    default:
      throw new ScException("Anormal task status "+vTask.getStatus());
    }
  }

}
