package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.security.Root_Perms;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

/**
 * Base of the tasks of a batch: read from its element, then run in a batch context. "${name}" in
 * a text is replaced by the variable of the context (kept when there is no such variable).
 */
public abstract class TaskBase extends FragmentSaxHandlerBase implements IBatchTask {
	public static final TracePoint sTraceBatchErrors = TraceMgr.register("batchErrors", "Publishes the errors of the batch tasks.", false);

	/**
	 * Example: "${a}-${b}" with a=1 and no b gives "1-${b}"; a name is never empty and never holds
	 * '}'.
	 */
	protected static final Pattern sVar = Pattern.compile("\\$\\{([^}]+)\\}");

	protected SvcBatch.TaskDef fTaskDef;
	protected SvcBatchDialog fInitDialog;
	protected BatchContext fBatchContext;
	/** The id attribute of the task's element. */
	protected String fId;
	protected ILogMsg fErrorMsg;
	protected StatusTask fStatus = StatusTask.Waiting;
	protected Locator fLocator;

	/**
	 * @return the handler of the children of the element, or null.
	 */
	public abstract FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts);

	/**
	 * Starts the task of an element: initTask, then the handler it returns reads the children.
	 */
	public void initFromElement(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, XMLReader pReader, Locator pLocator, Attributes pAtts) {
		// Null when the element has no id attribute.
		fId = pAtts.getValue("id"); //$NON-NLS-1$
		// Set before initTask, so getLocator already answers there.
		fLocator = pLocator;
		FragmentSaxHandlerBase vHandler = initTask(pTaskDef, pDialog, pAtts);
		if (vHandler != null) {
			// The handler gets the locator before it starts reading the children.
			vHandler.setDocumentLocator(pLocator);
			vHandler.initSaxHandlerForChildren(pReader);
		}
	}

	public Locator getLocator() {
		return fLocator;
	}

	@Override
	public void setContext(BatchContext pContext) {
		fBatchContext = pContext;
	}

	@Override
	public StatusTask getStatus() {
		return fStatus;
	}

	protected void xSetStatus(StatusTask pStatus) {
		fStatus = pStatus;
	}

	/**
	 * Under enhanced security, only the system administrators run the restricted tasks.
	 */
	public void checkRestrictions() throws Exception {
		// Needs setContext to have run; without enhanced security nothing is checked.
		if (ScSecurity.isEnhancedSecurity()) fBatchContext.getUniverse().checkPermission(Root_Perms.adminSyst);
	}

	public String replaceVars(String pStr, BatchContext pContext) {
		if (pStr == null) return null;
		Matcher vMatcher = sVar.matcher(pStr);
		StringBuilder vBuf = new StringBuilder();
		while (vMatcher.find()) {
			Object vValue = pContext.getVariable(vMatcher.group(1));
			// quoteReplacement keeps '$' and '\' in a value literal; an unknown variable puts back
			// its own "${name}" text.
			vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(vValue != null ? vValue.toString() : vMatcher.group()));
		}
		// Keeps the text after the last match; a string without variables comes back unchanged.
		vMatcher.appendTail(vBuf);
		return vBuf.toString();
	}

	/**
	 * @return a copy of the maps and lists with the variables replaced in their strings.
	 */
	public Object deepReplaceVarsInJson(Object pJson, BatchContext pContext) {
		if (pJson instanceof String) return replaceVars((String) pJson, pContext);
		if (pJson instanceof List) {
			List<Object> vList = new ArrayList<Object>();
			for (Object vItem : (List<?>) pJson) vList.add(deepReplaceVarsInJson(vItem, pContext));
			return vList;
		}
		if (pJson instanceof Map) {
			Map<String, Object> vMap = new LinkedHashMap<String, Object>();
			// Keys must be strings and are not replaced; the LinkedHashMap keeps the order of the
			// source map.
			for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pJson).entrySet()) vMap.put((String) vEntry.getKey(), deepReplaceVarsInJson(vEntry.getValue(), pContext));
			return vMap;
		}
		// Numbers, booleans and null come back as they are.
		return pJson;
	}

	protected void xWriteError(IXmlWriter pXmlWriter) throws Exception {
		if (fErrorMsg != null) {
			pXmlWriter.writeStartTag("error"); //$NON-NLS-1$
			// The message is written as text in the msg attribute of an empty error element.
			pXmlWriter.writeAttribute("msg", fErrorMsg.readAsTextFormat(false)); //$NON-NLS-1$
			pXmlWriter.writeEndEmptyTag();
		}
	}

	@Override
	public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
		pXmlWriter.writeStartTag(fTaskDef.getLocalName());
		pXmlWriter.writeAttribute("taskId", fId); //$NON-NLS-1$
		pXmlWriter.writeAttribute("status", getStatus().name()); //$NON-NLS-1$
		pXmlWriter.writeEndOpenTag();
		xWriteError(pXmlWriter);
		pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
	}

	@Override
	public boolean isSynchRequired() {
		// By default a task may run outside the thread of its caller.
		return false;
	}
}
