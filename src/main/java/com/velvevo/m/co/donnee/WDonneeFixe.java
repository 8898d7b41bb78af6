/*
 * Gives back the same string, the one last passed to setFixedValue, whatever the dialog, service
 * and context; null before any call.
 */
package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

/**
 * A fixed value.
 */
public class WDonneeFixe implements IServiceData {

  protected String fFixedValue;

  public void setFixedValue(String pFixedValue) {
    fFixedValue = pFixedValue;
  }

  @Override
  public String getString(IDialog pDialog, IService pService, Object pContext) {
    return fFixedValue;
  }
}
