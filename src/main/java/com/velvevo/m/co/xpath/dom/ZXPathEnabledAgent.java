/*
 * Evaluates to true when its single argument resolves through wGetRefAgent to an agent whose
 * isAgtEnabled check passes for the dialog taken from the XPath context. An argument that resolves
 * to no agent gives false rather than an error.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XBoolean;
import eu.velvevo.xml.xpath.objects.XObject;

public class ZXPathEnabledAgent extends ZXPath {
  protected Expression fArgAgent = null;

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgAgent = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vXObj = fArgAgent.execute(pCtx);
    IAgent vAgent = wGetRefAgent(pCtx, vXObj);
    // The dialog is looked up from the context only when an agent was found.
    if (vAgent != null)
      return vAgent.isAgtEnabled(wGetDialogFromCtx(pCtx)) ? XBoolean.S_TRUE : XBoolean.S_FALSE;
    else
      return XBoolean.S_FALSE;
  }

  /**
   * Writes the call back as enabledAgent(arg).
   */
  public void serialize(StringBuilder pOut) {
    pOut.append("enabledAgent(");
    fArgAgent.serialize(pOut);
    pOut.append(")");
  }
}
