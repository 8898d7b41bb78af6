/*
 * Runs a try/failed/finally block of batch tasks. While parsing, child elements go into the main
 * list until a failed or finally element switches the target list, and the end of that element
 * switches back to the main list. At run time the main list runs first. On an exception or a
 * Failed result, the rich status is stored in the error variable and the failed list runs. The
 * finally list runs in every case before the task's final status is set.
 */
package eu.velvevo.wsp.service.batch.tasks;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.SequenceTask;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class TryTask extends SequenceTask {
  
  public static final String TAG_FAILED = "failed";
  public static final String TAG_FINALLY = "finally";
  
  public static final String ATT_ERROR_VAR = "errorVar";

  /**
   * Tasks run only after the main sequence threw or ended with the Failed status.
   */
  protected List<IBatchTask> fFailedSubTasks = new ArrayList<IBatchTask>();

  /**
   * Tasks run after the main and failed lists whatever happened, including while an exception is
   * being rethrown.
   */
  protected List<IBatchTask> fFinallySubTasks = new ArrayList<IBatchTask>();
  
  /**
   * Target list for parsed child tasks; it stays null until the first failed or finally element,
   * and null is treated as the main list.
   */
  protected List<IBatchTask> fCurrentSubTasksList;

  /**
   * Name of the batch variable that receives the XML rich status on failure, taken from the
   * errorVar attribute.
   */
  protected String fErrorVar;
  
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    String vStop = pAtts.getValue("haltOnError");
    fHaltOnError = !Options.isFalse(vStop); // default value is true
    fErrorVar = pAtts.getValue(ATT_ERROR_VAR);
    // Returning this makes the task the SAX handler for its own child elements, so they reach
    // xStartElement and xEndElement.
    return this;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_FAILED) {
      fCurrentSubTasksList = fFailedSubTasks;
    } else if (pLocalName == TAG_FINALLY) {
      fCurrentSubTasksList = fFinallySubTasks;
    } else {
      IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
      // A null result from startTask is not recorded in any list.
      if (vTask != null) {
        if (fCurrentSubTasksList != null)
          fCurrentSubTasksList.add(vTask);
        else
          fSubTasks.add(vTask);
      }
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_FAILED || pLocalName == TAG_FINALLY) {
      // Both section ends go back to the main list, so tasks after a closing failed or finally
      // element join the main sequence.
      fCurrentSubTasksList = fSubTasks;
    }
  }
  
  @Override
  public boolean isSynchRequired() {
    // Synchronisation is needed if any task in any of the three lists needs it, since any of them
    // may run.
    for (int i = 0; i < fSubTasks.size(); i++) if (fSubTasks.get(i).isSynchRequired()) return true;
    for (int i = 0; i < fFailedSubTasks.size(); i++) if (fFailedSubTasks.get(i).isSynchRequired()) return true;
    for (int i = 0; i < fFinallySubTasks.size(); i++) if (fFinallySubTasks.get(i).isSynchRequired()) return true;
    return false;
  }
  
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      try {
        // runSequence returns the status to carry on with; a Failed result without an exception is
        // handled after this inner try.
        vEndStatus = runSequence(fSubTasks,vEndStatus);
      } catch (Exception e) {
        vEndStatus = StatusTask.Failed;
        // store the rich status in the error variable, run the failed tasks, then rethrow
        xSetErrorVar();
        runSequence(fFailedSubTasks, vEndStatus);
        throw e;
      }
      if (vEndStatus == StatusTask.Failed) {
        // As in the catch branch, the error variable is filled before the failed tasks run and
        // before this task's own status is set to Failed.
        xSetErrorVar();
        runSequence(fFailedSubTasks, vEndStatus);
      }
    } finally {
      // Runs on success, on Failed and on an exception, receiving Failed in the last two cases;
      // the task's own status is set only after it.
      runSequence(fFinallySubTasks, vEndStatus);
      xSetStatus(vEndStatus);
    }
  }
  
  /**
   * Serialises the rich status into a pooled StringBuilder, which getStringAndFreeStringBuilder
   * turns into a string and returns to the pool; checked exceptions are wrapped in
   * TunneledException so they can leave run().
   */
  void xSetErrorVar() {
    try {
      XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(PoolBuffers.popStringBuilder());
      buildRichStatus(vXmlWriter);
      String vMsg = PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) vXmlWriter.getAppendable());
      fBatchContext.setVariable(fErrorVar,vMsg,false);
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // Writes an element named after the task definition holding the main tasks' statuses, then
    // failed and finally wrapper elements that appear even when their lists are empty.
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    for (int i =0; i<fSubTasks.size(); i++) fSubTasks.get(i).buildRichStatus(pXmlWriter);
    pXmlWriter.writeOpenTag(TAG_FAILED);
    for (int i =0; i<fFailedSubTasks.size(); i++) fFailedSubTasks.get(i).buildRichStatus(pXmlWriter);
    pXmlWriter.writeCloseTag(TAG_FAILED);
    pXmlWriter.writeOpenTag(TAG_FINALLY);
    for (int i =0; i<fFinallySubTasks.size(); i++) fFinallySubTasks.get(i).buildRichStatus(pXmlWriter);
    pXmlWriter.writeCloseTag(TAG_FINALLY);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }
  
}
