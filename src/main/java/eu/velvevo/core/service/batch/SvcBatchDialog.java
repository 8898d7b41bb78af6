package eu.velvevo.core.service.batch;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Runs the batch given in "param" and answers its rich status. The other params of a query string
 * are the param props of the batch.
 */
public class SvcBatchDialog extends SvcDialogBase implements IBatchStatus {

  public static final String CDACTION_ExecuteBatch = "ExecuteBatch";

  /**
   * Every query-string key other than cdaction and param, with its decoded value.
   */
  protected final Map<String, Object> fParamProps = new HashMap<String, Object>();

  protected IBatchTask fTask;

  public SvcBatchDialog(SvcBatch pService) {
    super(pService);
  }

  @Override
  public SvcBatch getService() {
    return (SvcBatch) super.getService();
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ExecuteBatch;
  }

  public Map<String, Object> getParamProps() {
    return fParamProps;
  }

  @Override
  protected void xInitParam(String pKey, String pValue) throws Exception {
    // Every other key becomes a param prop, and so a variable of the batch context.
    if (PARAM_cdAction.equals(pKey) || PARAM_param.equals(pKey)) super.xInitParam(pKey, pValue);
    else fParamProps.put(pKey, pValue);
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_ExecuteBatch.equals(getCdAction())) {
      // The param holds the XML of the batch itself.
      fTask = getService().parseTask(this, new StringReader(getParam()));
      // The context is set on the root task only; a sequence hands it down to its sub-tasks when
      // it runs them.
      fTask.setContext(getService().createBatchContext().initContext(this));
      fTask.run();
    } else return super.xExecuteDialog();
    // The dialog itself is the result, read through its rich status.
    return this;
  }

  @Override
  public IBatchTask.StatusTask getStatus() {
    // Needs an executed batch, since fTask is set only by xExecuteDialog.
    return fTask.getStatus();
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    fTask.buildRichStatus(pXmlWriter);
  }

  /**
   * Called from a batch (its context as exec frame), the dialog is the batch status.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Called from a batch, the dialog returns itself so that the calling task reads its status;
    // otherwise the declared result, or else the XML sender.
    if (pExecFrame instanceof BatchContext) return this;
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBatchSender.SINGLETON;
  }
}
