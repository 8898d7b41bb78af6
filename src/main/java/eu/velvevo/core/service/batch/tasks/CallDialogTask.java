/*
 * Runs another service's dialog as a batch step. During parsing, initTask reads the target service
 * code and each param element adds a key and a value, from its value attribute and its text, to a
 * map. run creates a new dialog of that service from the initial dialog, builds a URL-encoded
 * query string from the map after replacing variables, executes the dialog and keeps its result
 * when it is a batch status. That result then decides the task's final status and is nested in the
 * rich status output.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.batch.IBatchStatus;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Exécute un dialogue.
 */
public class CallDialogTask extends TaskBase {
	public static final String ATT_SVC_CODE = "svcCode"; //$NON-NLS-1$
	public static final String TAG_PARAM = "param"; //$NON-NLS-1$

	protected String fSvcCode;
	/**
	 * Parameters collected from param elements, keyed by their key attribute.
	 */
	protected Map<String, String> fParamMap;
	protected String fCurrentParamKey;
	/**
	 * Buffer for the param being read; null outside a param element, so text elsewhere is ignored.
	 */
	protected StringBuilder fCurrentValueSB;
	protected IBatchStatus fDialogBatchResult; //Le statut batch résultant de l'exécution du dialogue

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		fSvcCode = pAtts.getValue(ATT_SVC_CODE);
		fParamMap = new HashMap<>();
		return this;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == TAG_PARAM) {
			fCurrentParamKey = pAttributes.getValue("key"); //$NON-NLS-1$
			String vValue = pAttributes.getValue("value"); //$NON-NLS-1$
			// The value attribute comes first and any element text is appended: value="a" with
			// text "b" gives "ab".
			fCurrentValueSB = PoolBuffers.popStringBuilder();

			if (vValue != null) {
				fCurrentValueSB.append(pAttributes.getValue("value")); //$NON-NLS-1$
			}
			return true;
		}

		return false;
	}

	@Override
	public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
		if (fCurrentValueSB != null) {
			fCurrentValueSB.append(pCh, pStart, pLength);
		}
	}

	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		if (pLocalName == TAG_PARAM) {
			// The buffer goes back to the pool here; a repeated key keeps the last value.
			fParamMap.put(fCurrentParamKey, PoolBuffers.getStringAndFreeStringBuilder(fCurrentValueSB));
		}
		// Reset on every end element so later text is not appended to a finished parameter.
		fCurrentValueSB = null;
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

		IService vSvc = fInitDialog.getUniverse().getService(fSvcCode);
		IDialog vDialog = vSvc.newDialog();
		// The new dialog starts from the state of the dialog that created the task.
		vDialog.initFromPreviousDialog(fInitDialog);

		try {
			StringBuilder vQs = PoolBuffers.popStringBuilder();
			// Each pair is prefixed with "&", so the string starts with "&": key "a b" with value
			// "x" gives "&a+b=x".
			for (String vParamKey : fParamMap.keySet()) {
				String vKey = vParamKey;
				vQs.append("&"); //$NON-NLS-1$
				if (fBatchContext != null) {
					// On applique les macros
					vKey = replaceVars(vKey, fBatchContext);
				}
				vQs.append(URLEncoder.encode(vKey, "UTF-8")); //$NON-NLS-1$
				vQs.append("="); //$NON-NLS-1$
				String vValue = fBatchContext != null ? replaceVars(fParamMap.get(vParamKey), fBatchContext) : fParamMap.get(vParamKey);
				vQs.append(URLEncoder.encode(vValue, "UTF-8")); //$NON-NLS-1$
			}

			vDialog.initFromQueryString(PoolBuffers.getStringAndFreeStringBuilder(vQs));
			vDialog.executeDialog();
			// Only a result that is an IBatchStatus is kept; other results are dropped.
			Object vDialogResult = vDialog.getDialogResult(fBatchContext, null);
			if (vDialogResult instanceof IBatchStatus) {
				fDialogBatchResult = (IBatchStatus)vDialogResult;
			}
		} catch (Exception e) {
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if (sTraceBatchErrors.isEnabled()) {
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			// When the dialog returned a batch status, its status becomes this task's final
			// status; otherwise the task ends Finished or Failed.
			xSetStatus(fDialogBatchResult != null ? fDialogBatchResult.getStatus() : vEndStatus);
		}
	}

	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		// Writes an element named after the task definition, with id, status and any error, then
		// nests the dialog's batch status inside it.
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId); //$NON-NLS-1$
		pXmlWriter.writeAttribute("status", getStatus().name()); //$NON-NLS-1$
		pXmlWriter.writeEndOpenTag();
		xWriteError(pXmlWriter);

		if (fDialogBatchResult != null) {
			fDialogBatchResult.buildRichStatus(pXmlWriter);
		}

		pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
	}
}
