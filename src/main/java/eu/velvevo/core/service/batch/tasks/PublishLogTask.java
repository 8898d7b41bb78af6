/*
 * Publishes one log message, with batch variables replaced, at the level from the level attribute,
 * Warning by default. Without a msg attribute, run only moves the status to Finished.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import org.xml.sax.Attributes;

public class PublishLogTask extends TaskBase {
	public static final String ATT_LEVEL = "level"; //$NON-NLS-1$
	public static final String ATT_MSG = "msg"; //$NON-NLS-1$

	/** Niveau de log. */
	protected ILogMsg.LogType fLogLevel = ILogMsg.LogType.Warning;

	/** Message de log. */
	protected String fMsg = null;

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;

		if (pAtts.getValue(ATT_LEVEL) != null) {
			// valueOf needs the exact constant name; an unknown level throws while the task is
			// being initialised.
			fLogLevel = ILogMsg.LogType.valueOf(pAtts.getValue(ATT_LEVEL));
		}
		fMsg = pAtts.getValue(ATT_MSG);
		return this;
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

		try {
			if (fMsg != null) {
				// Variables are replaced only when a batch context is set; a null result publishes
				// nothing.
				String vMsg = fBatchContext != null ? replaceVars(fMsg, fBatchContext) : fMsg;
				if (vMsg != null) {
					LogMgr.publishTrace(vMsg, fLogLevel);
				}
			}
		} catch (Exception e) {
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if (sTraceBatchErrors.isEnabled()) {
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			xSetStatus(vEndStatus);
		}
	}
}
