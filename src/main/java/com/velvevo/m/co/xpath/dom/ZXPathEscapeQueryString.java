/*
 * Returns the string value of its one argument encoded by HUrl.hEncodeParam with UTF-8, for use as
 * a query string parameter; serialize prints the call back as escapeQueryString(arg).
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

/**
 * Implémentation zz:escapeQueryString(). <br>
 */
public class ZXPathEscapeQueryString extends ZXPath {

  /**
   * Holds the single argument expression; setArg accepts only index 0.
   */
  protected Expression fString = null;

  public ZXPathEscapeQueryString() {
    super();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fString = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    XObject vObj = fString.execute(pCtx);
    // The value comes from str() on the evaluated object, not from the wGetAsString helper that
    // the other escape functions here use.
    String vVal = vObj.str();
    String vNewVal = HUrl.hEncodeParam(vVal, "utf-8");
    return new XString(vNewVal);
  }

  public void serialize(StringBuilder pOut) {
    pOut.append("escapeQueryString(");
    fString.serialize(pOut);
    pOut.append(")");
  }
}
