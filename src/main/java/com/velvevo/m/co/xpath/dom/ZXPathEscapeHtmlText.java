/*
 * Converts its one argument to a string with wGetAsString and returns it written through
 * HEncodingXml.hWriteTextHtmlValue, for use as HTML text content; serialize prints the call back
 * as escapeHtmlText(arg).
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

/**
 * Implémentation zz:escapeHtmlText(). <br>
 * Retourne la chaîne échappée pour utilisation en tant que texte html
 */
public class ZXPathEscapeHtmlText extends ZXPath {

  protected Expression fArg = null;

  public ZXPathEscapeHtmlText() {
    super();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArg = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vString = wGetAsString(pCtx, fArg.execute(pCtx));
    // Capacity is the input length times 1.1 plus 5, truncated, so a 10-char string gets 16; the
    // builder grows past that when escaping adds more.
    StringBuilder vBuf = new StringBuilder((int)(vString.length() * 1.1 + 5));
    HEncodingXml.hWriteTextHtmlValue(vBuf,vString);
    return new XString(vBuf.toString());
  }

  public void serialize(StringBuilder pOut) {
    pOut.append("escapeHtmlText(");
    fArg.serialize(pOut);
    pOut.append(")");
  }
}
