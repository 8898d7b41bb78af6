/*
 * Builds an ordered map from alternating key and value arguments, so dict('a', 1, 'b', 2) yields
 * {a=1, b=2}. setArg stores each argument expression at its index and grows the array as needed.
 * checkNumberArgs trims the array to the argument count, which xExecute and serialize rely on
 * because they visit every slot.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implémentation de la fonction XPath zz:dict
 */
public class ZXPathDict extends ZXPath {
  protected Expression[] fListParam = new Expression[4];

  public ZXPathDict() {
    super();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum % 2 != 0)
      throw new WrongNumberArgsException("Even (not odd)");
    // The array only shrinks here; with zero arguments it becomes empty and xExecute returns an
    // empty map.
    if (fListParam.length > pArgNum) {
      Expression[] vNew = new Expression[pArgNum];
      System.arraycopy(fListParam, 0, vNew, 0, vNew.length);
      fListParam = vNew;
    }
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (fListParam.length <= pArgNum) {
      Expression[] vNew = new Expression[pArgNum + 7];
      System.arraycopy(fListParam, 0, vNew, 0, fListParam.length);
      fListParam = vNew;
    }
    fListParam[pArgNum] = pArg;
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Map<String, Object> vResult = new LinkedHashMap<String, Object>(fListParam.length / 2 + 1);
    int i = 0;
    while (i < fListParam.length) {
      XObject vKey = fListParam[i++].execute(pCtx);
      XObject vObj = fListParam[i++].execute(pCtx);
      // A repeated key keeps its first position but takes the later value, so dict('a', 1, 'a', 2)
      // gives {a=2}.
      vResult.put(vKey.str(), vObj.object());
    }
    return XObject.create(vResult);
  }

  public void serialize(StringBuilder pOut) {
    pOut.append("dict(");
    for (int i = 0; i < fListParam.length; i++) {
      fListParam[i].serialize(pOut);
      if (i < fListParam.length - 1) {
        pOut.append(",");
      }
    }
    pOut.append(")");
  }
}
