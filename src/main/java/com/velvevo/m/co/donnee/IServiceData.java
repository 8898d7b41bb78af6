package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

/**
 * A value that a service reads when it needs it, such as the code of another service.
 */
public interface IServiceData {

  /** Gives no value. */
  public static final IServiceData NULL = new IServiceData() {
    @Override
    public String getString(IDialog pDialog, IService pService, Object pContext) {
      // Callers get null here, not an exception, so they must take null as no value.
      return null;
    }
  };

  /**
   * @param pDialog the dialog that needs the value, or null outside of a dialog.
   * @param pContext more about the call, or null.
   */
  public String getString(IDialog pDialog, IService pService, Object pContext) throws Exception;
}
