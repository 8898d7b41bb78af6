package eu.velvevo.core.service.batch;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * Where the tasks of a batch run: its dialog and its variables. It is also the exec frame of the
 * dialogs that the tasks call.
 */
public class BatchContext implements IExecFrame {

  protected SvcBatchDialog fDialog;

  protected final Map<String, Object> fVariables = new HashMap<String, Object>();

  /**
   * The variables start with the param props of the dialog.
   */
  public BatchContext initContext(SvcBatchDialog pDialog) {
    fDialog = pDialog;
    // Copies the entries at start, so later puts to either map do not reach the other.
    fVariables.putAll(pDialog.getParamProps());
    return this;
  }

  public SvcBatchDialog getDialog() {
    return fDialog;
  }

  public SvcBatch getService() {
    return fDialog.getService();
  }

  public Object getVariable(String pName) {
    return fVariables.get(pName);
  }

  /**
   * @param pKeepExisting true keeps the value of a variable already set.
   */
  public void setVariable(String pName, Object pValue, boolean pKeepExisting) {
    // With pKeepExisting, a key already present is left as is, even when its value is null.
    if (!pKeepExisting || !fVariables.containsKey(pName)) fVariables.put(pName, pValue);
  }

  @Override
  public IUniverse getUniverse() {
    // Needs initContext to have run, since fDialog is set only there.
    return fDialog.getUniverse();
  }

  @Override
  public String getCode() {
    return fDialog.getService().getSvcCode();
  }

  @Override
  public void configureServletContext(ServletContext pServletContext) {
  }
}
