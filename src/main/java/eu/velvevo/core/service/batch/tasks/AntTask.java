/*
 * Runs an Ant project whose build XML is the batch task's own XML fragment. initTask creates a
 * configured Project and an Ant parsing context, and every SAX event the batch parser then hands
 * to this task is forwarded to Ant's root handler, so the fragment is parsed straight into the
 * project's targets. run comes after parsing: it sets the base directory, exposes the dialog, the
 * task and the dialog's parameters as project references, attaches a logger and executes the
 * default target. A failure sets the Failed status and an error message, and the build-finished
 * event is fired in every case.
 */
package eu.velvevo.core.service.batch.tasks;

import com.velvevo.m.co.ant.AntResourceSrcNode;
import com.velvevo.m.co.ant.TransformTask;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.helper.AntXMLContext;
import org.apache.tools.ant.helper.ProjectHelper2;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tache qui exécute un projet Ant décrit dans le fragment XML du batch.
 */
public class AntTask extends TaskBase {
	/**
	 * Key of the static task property that, when present, replaces the Ant project's base
	 * directory in run.
	 */
	public static final String PROP_BASEDIR = "basedir"; //$NON-NLS-1$

	/** Projet Ant alimenté par le fragment XML. */
	protected Project fProject = null;

	/**
	 * Ant root handler built in initTask; every forwarded SAX event goes to it, so it must exist
	 * before parsing starts.
	 */
	protected DefaultHandler fSubHandler = null;

	@Override
	public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
		fTaskDef = pTaskDef;
		fInitDialog = pDialog;
		fProject = createAntProject();

		// The context collects the targets parsed from the fragment; registering it under the
		// reference names used by Ant's helper lets the parse and later target lookups share one
		// state.
		AntXMLContext vContext = new AntXMLContext(fProject);
		fProject.addReference("ant.parsing.context", vContext); //$NON-NLS-1$
		fProject.addReference("ant.targets", vContext.getTargets()); //$NON-NLS-1$
		// An empty map of current targets is set before any element arrives, so the handler has
		// somewhere to record the targets it reads.
		vContext.setCurrentTargets(new HashMap<>());
		// The main handler treats elements below the root; this root handler is driven only by the
		// events forwarded below.
		fSubHandler = new ProjectHelper2.RootHandler(vContext, new ProjectHelper2.MainHandler());
		return this;
	}

	/**
	 * Création d'un projet Ant. </BR>
	 * Inclue :
	 * <UL>
	 * <LI>Initialisation du CoreLoader.</LI>
	 * <LI>Enregistrement de la tache de Transformation XSLT.</LI>
	 * <LI>Enregistrement de l'accès aux ressources EF via Ant.</LI>
	 * </UL>
	 */
	public static Project createAntProject() {
		// The core loader is set before init so that the built-in definitions loaded by init come
		// through this class's loader.
		Project vProject = new Project();
		vProject.setCoreLoader(AntTask.class.getClassLoader());
		vProject.init();

		// Tache de transformation
		vProject.addTaskDefinition("transform", TransformTask.class); //$NON-NLS-1$
		// srcNode pour l'utilisation des ressources Ant dans la transfo
		vProject.addDataTypeDefinition("srcNode", AntResourceSrcNode.class); //$NON-NLS-1$
		return vProject;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// Every element is passed to Ant and accepted by returning true, so the fragment's whole
		// subtree belongs to this task.
		fSubHandler.startElement(pUri, pLocalName, pQName, pAttributes);
		return true;
	}

	@Override
	public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
		fSubHandler.characters(pCh, pStart, pLength);
	}

	@Override
	public void endDocument() throws SAXException {
		fSubHandler.endDocument();
	}

	@Override
	public void endPrefixMapping(String pPrefix) throws SAXException {
		// Prefix mappings are tracked both by the base handler and by Ant.
		super.endPrefixMapping(pPrefix);
		fSubHandler.endPrefixMapping(pPrefix);
	}

	@Override
	public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
		fSubHandler.ignorableWhitespace(pCh, pStart, pLength);
	}

	@Override
	public void processingInstruction(String pTarget, String pData) throws SAXException {
		fSubHandler.processingInstruction(pTarget, pData);
	}

	@Override
	public void setDocumentLocator(Locator pLocator) {
		fSubHandler.setDocumentLocator(pLocator);
	}

	@Override
	public void skippedEntity(String pName) throws SAXException {
		fSubHandler.skippedEntity(pName);
	}

	@Override
	public void startDocument() throws SAXException {
		fSubHandler.startDocument();
	}

	@Override
	public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
		super.startPrefixMapping(pPrefix, pUri);
		fSubHandler.startPrefixMapping(pPrefix, pUri);
	}

	@Override
	protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
		fSubHandler.endElement(pNamespaceURI, pLocalName, pQName);
	}

	@Override
	public void run() {
		xSetStatus(IBatchTask.StatusTask.Pending);
		IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;

		Throwable vError = null;
		try {
			this.checkRestrictions();

			// The base directory only overrides Ant's default when the static property is set.
			String vBaseDir = fTaskDef.getStaticProps(PROP_BASEDIR);
			if (vBaseDir != null) {
				fProject.setBasedir(vBaseDir);
			}
			// These references let build content reach the dialog and this task by name; the
			// dialog parameters are added afterwards, so a parameter named vDialog or vTask
			// replaces them.
			fProject.addReference("vDialog", fBatchContext.getDialog()); //$NON-NLS-1$
			fProject.addReference("vTask", this); //$NON-NLS-1$

			Map<String, Object> vProps = fBatchContext.getDialog().getParamProps();
			if (vProps != null) {
				for (Map.Entry<String, Object> vEntry : vProps.entrySet()) {
					fProject.addReference(vEntry.getKey(), vEntry.getValue());
				}
			}

			// The listener is attached before the target runs, so events raised during execution
			// reach it.
			fProject.addBuildListener(new TaskLogger(this));

			fProject.executeTarget(fProject.getDefaultTarget());
		} catch (Exception e) {
			vError = e;
			vEndStatus = IBatchTask.StatusTask.Failed;
			fErrorMsg = LogMgr.getMessage(e);
			if (sTraceBatchErrors.isEnabled()) {
				LogMgr.publishMessage(fErrorMsg);
			}
		} finally {
			// Build-finished is fired in finally with null on success or the caught exception, so
			// listeners are told even after a failure; the status is set only afterwards.
			fProject.fireBuildFinished(vError);
			xSetStatus(vEndStatus);
		}

	}
}
