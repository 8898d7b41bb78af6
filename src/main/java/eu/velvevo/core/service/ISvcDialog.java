package eu.velvevo.core.service;

import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;

/**
 * A dialog of a service.
 */
public interface ISvcDialog extends IDialog {

  public IService getService();

  /**
   * In SvcDialogBase, a set context supplies the universe and user first.
   */
  public void setContext(Context pContext);
}
