package eu.velvevo.core.service.batch;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.batch.tasks.TaskBase;

/**
 * Reads the batch service: &lt;taskDef name="element name" class="task class" .../&gt; declares a
 * task, its attributes (with "${system property}" replaced) are its static props; &lt;repository
 * code&gt; names the service of the repository that the tasks work on.
 */
public class SvcBatchLoader extends SvcLoaderBase {

  public static final String TAG_taskDef = "taskDef";

  public static final String TAG_repository = "repository";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // The root element creates the service under its code attribute.
      fCurrentService = new SvcBatch().declareInUniverse(fUniverse, pAttributes.getValue("code"));
    } else if (pLocalName == TAG_taskDef) {
      Map<String, String> vProps = new HashMap<String, String>();
      // Every attribute is a static prop keyed by its local name, with system props replaced
      // before "class" and "name" are read.
      for (int i = 0; i < pAttributes.getLength(); i++) vProps.put(pAttributes.getLocalName(i), replaceSystemProps(pAttributes.getValue(i)));
      // Class.forName fails on an unknown class, and asSubclass on a class that does not extend
      // TaskBase.
      Class<? extends TaskBase> vClass = Class.forName(vProps.get("class")).asSubclass(TaskBase.class);
      ((SvcBatch) fCurrentService).addTaskDef(new SvcBatch.TaskDef(vProps.get("name"), vClass, vProps));
    } else if (pLocalName == TAG_repository) {
      ((SvcBatch) fCurrentService).setReposSvcCode(pAttributes.getValue("code"));
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
