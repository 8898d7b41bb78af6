/*
 * Returns its one argument, converted with wGetAsString, encoded by URLEncoder in UTF-8 form
 * encoding; serialize prints the call back as escapeUrl(arg).
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

import java.net.URLEncoder;

/**
 * Implémentation zz:escapeUrl(). <br>
 * Retourne la chaîne échappée pour intégration dans une URL.
 */
public class ZXPathEscapeUrl extends ZXPath {

  protected Expression fArg = null;

  public ZXPathEscapeUrl() {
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
    // Form encoding turns a space into "+" and other reserved chars into %XX bytes of their UTF-8
    // form, so "a b&c" becomes "a+b%26c"; letters, digits and . - * _ stay as they are.
    String vOut = URLEncoder.encode(vString, "UTF-8");
    return new XString(vOut);
  }

  public void serialize(StringBuilder pOut) {
    pOut.append("escapeUrl(");
    fArg.serialize(pOut);
    pOut.append(")");
  }

}
