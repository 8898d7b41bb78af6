/*
 * Runs a BeanShell script given as the text content of the task's XML fragment. characters appends
 * every text chunk to one buffer during parsing; run then evaluates the whole text with the
 * dialog, the task and the dialog's parameters bound as variables. A non-null script result or any
 * exception marks the task Failed with an error message.
 */
package eu.velvevo.core.service.batch.tasks;

import bsh.Interpreter;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Tache qui permet l'exécution d'un script Bean Shell.
 */
public class BeanshellTask extends TaskBase {
	/**
	 * Collects all fragment text across calls to characters, since SAX may split one text into
	 * several chunks.
	 */
	protected StringBuilder fScript = new StringBuilder();

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		return this;
	}

	@Override
	public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
		fScript.append(pCh, pStart, pLength);
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

		try {
			this.checkRestrictions();

			Interpreter vInterpreter = new Interpreter();
			// Parameters are bound after these two names, so a parameter called vDialog or vTask
			// replaces them.
			vInterpreter.set("vDialog", fBatchContext.getDialog()); //$NON-NLS-1$
			vInterpreter.set("vTask", this); //$NON-NLS-1$

			Map<String, Object> vProps = fBatchContext.getDialog().getParamProps();
			if (vProps != null) {
				for (Map.Entry<String, Object> vEntry : vProps.entrySet()) {
					vInterpreter.set(vEntry.getKey(), vEntry.getValue());
				}
			}

			// Un résultat non nul du script est considéré comme un message d'erreur
			Object vResult = vInterpreter.eval(fScript.toString());
			// A script whose last value is the string "bad input" ends Failed with message "bad
			// input"; one that yields null ends Finished.
			if (vResult != null) {
				fErrorMsg = new LogMsg(vResult.toString());
				vEndStatus = IBatchTask.StatusTask.Failed;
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
