/*
 * Stores a value as a variable on a dialog and returns that value. The dialog comes from the
 * optional third argument through wGetDialog, or from the context through wGetDialogFromCtx when
 * that argument is absent. The key is the string form of the first argument. The stored item is
 * the value's underlying object, while the XObject wrapper is what is returned.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;

public class ZXPathSetDialogVar extends ZXPath {
  protected Expression    fArgKey    = null;
  protected Expression    fArgValue  = null;
  protected Expression    fArgDialog = null;
  
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum >= 2 && pArgNum <= 3) {
      return;
    }
    throw new WrongNumberArgsException("2 or 3");
  }
  
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if(0 == pArgNum) fArgKey = pArg;
    else if(1 == pArgNum) fArgValue = pArg;
    else if(2 == pArgNum) fArgDialog = pArg;
    else throw new WrongNumberArgsException("1");
  }
  
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception  {
    IDialog vDialog = null;
    // Exactly one of these two branches runs, chosen by whether a third argument was given.
    if(fArgDialog != null)
      vDialog = wGetDialog(pCtx, fArgDialog.execute(pCtx));
    if(fArgDialog == null)
      vDialog = wGetDialogFromCtx(pCtx);
    if(vDialog != null){
      String vKey = fArgKey.execute(pCtx).str();
      // With an empty key the value expression is never evaluated, so none of its side effects
      // happen.
      if(vKey != null && vKey.length() > 0){
        XObject vObj = fArgValue.execute(pCtx);
        // The dialog receives the unwrapped Java object; the caller gets the XObject.
        vDialog.setVar(vKey, vObj.object());
        return vObj;
      }
    }
    // Returned when no dialog is found or the key is empty.
    return XOBJECT_NULL;
  }
  
  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append("setDialogVar(");
    fArgKey.serialize(pOut);
    pOut.append(",");
    fArgValue.serialize(pOut);
    if(fArgDialog != null){
      pOut.append(",");
      fArgDialog.serialize(pOut);
    }
    pOut.append(")");
  }
}
