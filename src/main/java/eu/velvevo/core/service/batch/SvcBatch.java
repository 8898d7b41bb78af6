package eu.velvevo.core.service.batch;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.wsp.service.batch.BatchWspContext;

/**
 * Runs batches: an XML document whose root element is a task. Each element of a task is declared
 * in the config by a task definition.
 */
public class SvcBatch extends SvcBase {

  /**
   * A task definition: the element name, the task class and its static props (the attributes of
   * its config element).
   */
  public static class TaskDef {
    /**
     * fStaticProps holds every attribute of the taskDef element, "name" and "class" included.
     */
    protected final String fLocalName;
    protected final Class<? extends TaskBase> fTaskClass;
    protected final Map<String, String> fStaticProps;

    public TaskDef(String pLocalName, Class<? extends TaskBase> pTaskClass, Map<String, String> pStaticProps) {
      fLocalName = pLocalName;
      fTaskClass = pTaskClass;
      fStaticProps = pStaticProps;
    }

    public String getLocalName() {
      return fLocalName;
    }

    public String getStaticProps(String pKey) {
      return fStaticProps.get(pKey);
    }
  }

  /**
   * Reads the root element of a batch.
   */
  protected class BatchHandler extends FragmentSaxHandlerBase {
    protected final SvcBatchDialog fDialog;
    protected Locator fLocator;
    protected IBatchTask fTask;

    protected BatchHandler(SvcBatchDialog pDialog) {
      fDialog = pDialog;
    }

    @Override
    public void setDocumentLocator(Locator pLocator) {
      fLocator = pLocator;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Only the root element is read here; initFromElement of its task sets the handler of its
      // children.
      if (!isRootElt()) return false;
      fTask = xStartTask(fDialog, getXMLReader(), fLocator, pLocalName, pQName, pAttributes);
      return true;
    }
  }

  /**
   * Keyed by element local name; a later task definition with the same name replaces the earlier
   * one.
   */
  protected final Map<String, TaskDef> fTaskDefs = new HashMap<String, TaskDef>();

  /** The code of the service of the repository that the tasks work on, or null. */
  protected String fReposSvcCode;

  public void addTaskDef(TaskDef pTaskDef) {
    fTaskDefs.put(pTaskDef.getLocalName(), pTaskDef);
  }

  @Override
  public SvcBatchDialog newDialog() {
    return new SvcBatchDialog(this);
  }

  public void setReposSvcCode(String pReposSvcCode) {
    fReposSvcCode = pReposSvcCode;
  }

  public BatchContext createBatchContext() {
    // A repository code gives a BatchWspContext instead of a plain context.
    return fReposSvcCode != null ? new BatchWspContext(fReposSvcCode) : new BatchContext();
  }

  /**
   * @return the task of the root element of the batch.
   */
  public IBatchTask parseTask(SvcBatchDialog pDialog, Reader pReader) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace-aware, so that pLocalName comes without prefix and matches the keys of fTaskDefs.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    BatchHandler vHandler = new BatchHandler(pDialog);
    vHandler.initSaxHandlerForDocument(vReader);
    vReader.parse(new InputSource(pReader));
    return vHandler.fTask;
  }

  /**
   * Starts the sub-task of an element met in the children of pParent.
   */
  public IBatchTask startTask(IBatchTask pParent, SvcBatchDialog pDialog, String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // pParent must be a TaskBase; its sub-tasks share its reader and locator, as they are read
    // from the same document.
    TaskBase vParent = (TaskBase) pParent;
    return xStartTask(pDialog, vParent.getXMLReader(), vParent.getLocator(), pLocalName, pQName, pAtts);
  }

  /**
   * An element without task definition refuses the batch.
   */
  protected IBatchTask xStartTask(SvcBatchDialog pDialog, XMLReader pReader, Locator pLocator, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    // Looked up by local name; the error message shows the qualified name as written.
    TaskDef vTaskDef = fTaskDefs.get(pLocalName);
    if (vTaskDef == null) throw LogMgr.newException("Unknown task '%s' in batch service '%s'.", pQName, getSvcCode());
    // Each element makes a new instance, so the task class needs a public constructor without
    // arguments.
    TaskBase vTask = vTaskDef.fTaskClass.getConstructor().newInstance();
    vTask.initFromElement(vTaskDef, pDialog, pReader, pLocator, pAtts);
    return vTask;
  }
}
