package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * A dialog: an action (cdAction) with its params, executed then answered.
 */
public interface IDialog {

  public String getCdAction();

  public void setCdAction(String pCdAction);

  /**
   * The single "param" value, next to the "cdaction" code (see ReaderParamsBase).
   */
  public String getParam();

  public void setParam(String pParam);

  public IUniverse getUniverse();

  public IUser getContextUser();

  /**
   * Takes the context (universe, exec frame, user) of the dialog that calls this one.
   */
  public void initFromPreviousDialog(IDialog pPrevious);

  /**
   * Reads the params from a query string "&amp;key=value...", with URL-encoded keys and values.
   */
  public void initFromQueryString(String pQueryString) throws Exception;

  /**
   * @return the dialog whose result is sent.
   */
  public IDialog executeDialog() throws Exception;

  /**
   * @return the reader of the dialog params from a request, or null.
   */
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame);

  /**
   * @return what sends the result to the exec frame.
   */
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame);
}
