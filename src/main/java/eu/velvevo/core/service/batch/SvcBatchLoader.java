package eu.velvevo.core.service.batch;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.batch.tasks.TaskBase;

/**
 * Reads the batch service: &lt;taskDef name="element name" class="task class" .../&gt; declares a
 * task, its attributes (with "${system property}" replaced) are its static props.
 */
public class SvcBatchLoader extends SvcLoaderBase {

  public static final String TAG_taskDef = "taskDef";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = new SvcBatch().declareInUniverse(fUniverse, pAttributes.getValue("code"));
    } else if (pLocalName == TAG_taskDef) {
      Map<String, String> vProps = new HashMap<String, String>();
      for (int i = 0; i < pAttributes.getLength(); i++) vProps.put(pAttributes.getLocalName(i), replaceSystemProps(pAttributes.getValue(i)));
      Class<? extends TaskBase> vClass = Class.forName(vProps.get("class")).asSubclass(TaskBase.class);
      ((SvcBatch) fCurrentService).addTaskDef(new SvcBatch.TaskDef(vProps.get("name"), vClass, vProps));
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
