/*
 * Turns each child of a sequence element into a sub-task through the batch service. It then runs
 * those sub-tasks one after another in the sequence's own batch context. The status goes from
 * Pending to Finished, or to Failed when a sub-task fails or an exception escapes. The rich status
 * nests the sub-tasks' statuses inside the sequence's element.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Runs its sub-tasks in order. With haltOnError (true by default), a failed task stops the
 * sequence.
 */
public class SequenceTask extends TaskBase {
	protected boolean fHaltOnError = true;

	protected List<IBatchTask> fSubTasks = new ArrayList<IBatchTask>();

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		fHaltOnError = !Options.isFalse(pAtts.getValue("haltOnError")); //$NON-NLS-1$
		// Returning this makes the sequence itself the handler of its children, so each child
		// element reaches xStartElement below.
		return this;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// Sub-tasks are added in document order, which is the order runSequence runs them in.
		fSubTasks.add(fInitDialog.getService().startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes));
		return true;
	}

	/**
	 * Runs the tasks in this task's context.
	 * @return pStatus, or Failed when a task fails.
	 */
	public StatusTask runSequence(List<IBatchTask> pTasks, StatusTask pStatus) {
		StatusTask vStatus = pStatus;
		for (IBatchTask vTask : pTasks) {
			// The context is set just before each run, so every sub-task shares the sequence's
			// variables.
			vTask.setContext(fBatchContext);
			vTask.run();
			// A failure makes the result Failed whether or not the loop stops. For example, if A
			// fails and B finishes, the result is Failed either way, but B runs only when
			// haltOnError is false.
			if (vTask.getStatus() == StatusTask.Failed) {
				vStatus = StatusTask.Failed;
				if (fHaltOnError) break;
			}
		}
		return vStatus;
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

		try {
			vEndStatus = runSequence(fSubTasks, vEndStatus);
		} catch (Exception e) {
			// An exception escaping a sub-task fails the whole sequence, and its message goes into
			// the error of the rich status. It is published only when the batchErrors trace point
			// is on.
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if (sTraceBatchErrors.isEnabled()) {
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			xSetStatus(vEndStatus);
		}
	}

	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId); //$NON-NLS-1$
		pXmlWriter.writeAttribute("status", getStatus().name()); //$NON-NLS-1$
		pXmlWriter.writeEndOpenTag();
		xWriteError(pXmlWriter);
		// Sub-task statuses are written after the error and before the close tag, so they nest
		// inside this element.
		for (IBatchTask vTask : fSubTasks) {
			vTask.buildRichStatus(pXmlWriter);
		}
		pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
	}
}
