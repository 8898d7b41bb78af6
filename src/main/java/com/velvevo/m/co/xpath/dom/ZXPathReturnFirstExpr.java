/*
 * Evaluates the first argument to a node set and, walking it in iterator order, makes each node
 * the current node while the second argument is evaluated as a test. At the first node whose test
 * result is non-null and true, it returns either the third argument evaluated with that node still
 * current, or, with only two arguments, the test result itself. checkNumberArgs accepts two or
 * three arguments, setArg stores them by position, and serialize writes the call back as text.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XNodeSet;
import eu.velvevo.xml.xpath.objects.XObject;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathReturnFirstExpr extends ZXPath {
  /**
   * Filled by setArg by position; fArgReturnExpr stays null when only two arguments are given,
   * which selects returning the test result.
   */
  protected Expression           fArgList            = null;
  protected Expression           fArgExpr            = null;
  protected Expression           fArgReturnExpr      = null;

  
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum >= 2 && pArgNum <= 3) {
      return;
    }
    throw new WrongNumberArgsException("2 or 3");
  }
  
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgList = pArg;
    }
    else if (1 == pArgNum) {
      fArgExpr = pArg;
    }
    else if (2 == pArgNum) {
      fArgReturnExpr = pArg;
    }
    else {
      throw new WrongNumberArgsException("3");
    }
  }
  
  @Override
  public XObject xExecute(XPathContext pXPathCtx) throws Exception  {
    XObject vList = fArgList.execute(pXPathCtx);
    if (vList.getType() == XObject.CLASS_NODESET) { 
      NodeIterator vIt = ((XNodeSet) vList).nodeset();
      for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
        pXPathCtx.pushCurrentNode(vNode);
        // The finally block pops the pushed node even on the early returns below or on an
        // exception, so the context's current-node stack stays balanced.
        try {
          XObject vResult = fArgExpr.execute(pXPathCtx);
          if(vResult != null && vResult.bool()) {
            if(fArgReturnExpr != null) {
              return fArgReturnExpr.execute(pXPathCtx);
            }
            else  {
              return vResult;
            }
          }
        }
        finally {
          pXPathCtx.popCurrentNode();
        }
      }
      // Only reached when the loop ends without a match; the early returns leave the iterator
      // undetached.
      vIt.detach();
    }
    // Java null, not an XPath value, is returned both for a non-node-set list and for a list where
    // no node passes the test.
    return null;
  }
  
  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append("returnFirstExpr("); 
    fArgList.serialize(pOut);
    pOut.append(",");
    fArgExpr.serialize(pOut);
    if (fArgReturnExpr != null) {
      pOut.append(",");
      fArgReturnExpr.serialize(pOut);
    }
    pOut.append(")");
  }
}
