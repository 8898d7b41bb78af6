/*
 * Holds the state of one service dialog: its service, its context, its action code and its param.
 * That state is filled from a query string or from the dialog that came before. When no action was
 * set, the dialog uses getDefaultCdAction. Subclasses override xExecuteDialog to run the actions
 * they know and pass any other action to the base, which throws. Universe and user come from the
 * context when it has them, otherwise from the service and from the thread.
 */
package eu.velvevo.core.service;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * Base of the dialogs of a service. Without a cdAction, the dialog runs its default one.
 */
public abstract class SvcDialogBase implements ISvcDialog {

  public static final String PARAM_cdAction = "cdaction";
  public static final String PARAM_param = "param";

  /** The activity of a dialog; its @ActLogField members are logged with it. */
  public static final IActLogType ACTLOGTYPE_svcDialog = new ActLogType("svcDialog");

  protected IService fService;

  protected Context fContext;

  protected String fCdAction;

  protected String fParam;

  public SvcDialogBase(IService pService) {
    fService = pService;
  }

  @Override
  public IService getService() {
    return fService;
  }

  @Override
  public void setContext(Context pContext) {
    fContext = pContext;
  }

  public Context getContext() {
    return fContext;
  }

  @Override
  public IUniverse getUniverse() {
    // When there is no context, or the context has no universe, this falls back to the service's
    // universe.
    return fContext != null && fContext.getUniverse() != null ? fContext.getUniverse() : fService.getUniverse();
  }

  /**
   * The user of the context, or else the user of the thread.
   */
  @Override
  public IUser getContextUser() {
    return fContext != null && fContext.getContextUser() != null ? fContext.getContextUser() : ThreadUser.getUser();
  }

  @Override
  @ActLogField("cdAction")
  public String getCdAction() {
    // An unset action reads as the default. An empty value from "cdaction=" is non-null, so it is
    // kept as set and is not replaced by the default.
    return fCdAction != null ? fCdAction : getDefaultCdAction();
  }

  @Override
  public void setCdAction(String pCdAction) {
    fCdAction = pCdAction;
  }

  @Override
  public String getParam() {
    return fParam;
  }

  @Override
  public void setParam(String pParam) {
    fParam = pParam;
  }

  protected abstract String getDefaultCdAction();

  @Override
  public void initFromPreviousDialog(IDialog pPrevious) {
    // A fresh context is built instead of sharing the previous one. The exec frame is carried over
    // only when the previous dialog is an SvcDialogBase with a context. Universe and user come
    // through the previous dialog's getters, so their fallbacks apply.
    Context vContext = new Context();
    if (pPrevious instanceof SvcDialogBase && ((SvcDialogBase) pPrevious).fContext != null) {
      vContext.setContextExecFrame(((SvcDialogBase) pPrevious).fContext.getContextExecFrame());
    }
    vContext.setUniverse(pPrevious.getUniverse());
    vContext.setContextUser(pPrevious.getContextUser());
    fContext = vContext;
  }

  @Override
  public void initFromQueryString(String pQueryString) throws Exception {
    if (pQueryString == null) return;
    // Each pair is split at its first '=' only, so "param=a=b" gives key "param" and value "a=b".
    // A pair without '=' gets an empty value, and the empty pieces from "&&" are skipped. A
    // repeated key is passed on twice, so for cdaction and param the last one wins.
    for (String vPair : pQueryString.split("&")) {
      if (vPair.isEmpty()) continue;
      int vEq = vPair.indexOf('=');
      String vKey = URLDecoder.decode(vEq < 0 ? vPair : vPair.substring(0, vEq), StandardCharsets.UTF_8);
      String vValue = vEq < 0 ? "" : URLDecoder.decode(vPair.substring(vEq + 1), StandardCharsets.UTF_8);
      xInitParam(vKey, vValue);
    }
  }

  /**
   * Sets one param read from a query string: "cdaction" and "param" here.
   */
  protected void xInitParam(String pKey, String pValue) throws Exception {
    if (PARAM_cdAction.equals(pKey)) setCdAction(pValue);
    else if (PARAM_param.equals(pKey)) setParam(pValue);
  }

  @Override
  public IDialog executeDialog() throws Exception {
    return xExecuteDialog();
  }

  /**
   * Runs the action; the base refuses an action that the dialog does not know.
   */
  protected IDialog xExecuteDialog() throws Exception {
    throw LogMgr.newException("Unknown cdaction '%s' in service '%s'.", getCdAction(), fService.getSvcCode());
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // By default the dialog keeps whatever the exec frame declared.
    return pDeclaredInExecFrame;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame;
  }
}
