/*
 * Evaluates zz:dialog() to a dialog object. A string first argument is taken as a dialog id and
 * reached from a reference dialog through goToDialog. Any other value is tried first as an agent
 * and then as a service, and the one found opens a new dialog from that reference dialog. The
 * optional second argument is evaluated only inside the branch taken, and it is passed to
 * wGetRefDialogDefault to pick the reference dialog, or null is passed when it is absent. If
 * nothing is found, the result is XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;

/**
 * Implémentation de la fonction XPath zz:dialog().
 */
public class ZXPathDialog extends ZXPath {

  Expression fArg1 = null, fArg2 = null;

  public ZXPathDialog() {
    super();
  }

  /**
   * Accepts one or two arguments, matching the fArg1 and fArg2 slots that setArg fills by index.
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0 || argNum > 2)
      throw new WrongNumberArgsException("1 or 2");
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArg1 = arg;
    } else if (1 == num) {
      fArg2 = arg;
    } else {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IDialog vResult = null;
    XObject vP1 = fArg1.execute(pCtx);
    if (vP1 != null) {
      switch (vP1.getType()) {
      // cas ou c'est un dialogID
      case XObject.CLASS_STRING:
        IDialog vDialogFrom = wGetRefDialogDefault(pCtx, fArg2 == null ? null : fArg2.execute(pCtx));
        vResult = vDialogFrom.goToDialog(vP1.str());
        break;
      default:
        // cas ou c'est un agent
        IAgent vAgent = wGetAgent(pCtx, vP1);
        if (vAgent != null) {
          vDialogFrom = wGetRefDialogDefault(pCtx, fArg2 == null ? null : fArg2.execute(pCtx));
          vResult = vAgent.newDialog(vDialogFrom);
          // Leaving the switch here skips the service lookup once an agent has been found.
          break;
        }
        // cas ou c'est un service
        IService vService = wGetService(pCtx, vP1);
        if (vService != null) {
          vDialogFrom = wGetRefDialogDefault(pCtx, fArg2 == null ? null : fArg2.execute(pCtx));
          vResult = vService.newDialog(vDialogFrom);
        }
      }
    }
    if (vResult != null)
      return new XObject(vResult);
    else
      return XOBJECT_NULL;
  }

  public void serialize(StringBuilder pOut) {
    pOut.append("dialog(");
    fArg1.serialize(pOut);
    if (fArg2 != null) {
      pOut.append(",");
      fArg2.serialize(pOut);
    }
    pOut.append(")");
  }
}
