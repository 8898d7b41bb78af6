package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

/**
 * FuncExtension zz:escapeJson() : <br>
 * Retourne la chaîne échappée pour utilisation en json
 */
public class ZXPathEscapeJson extends ZXPath {

  protected Expression fArg = null;

  public ZXPathEscapeJson() {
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

  /**
   * Same escaping as escapeJs except for the single quote, which is left as is because the output
   * goes inside a double-quoted string, and for the tab, given as "\t".
   */
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vString = wGetAsString(pCtx, fArg.execute(pCtx));
    StringBuilder vBuf = new StringBuilder((int) (vString.length() * 1.1 + 5));
    for (int i = 0; i < vString.length(); i++) {
      char vCar = vString.charAt(i);
      switch (vCar) {
      case '\"':
        vBuf.append("\\\"");
        break;
      case '\\':
        vBuf.append("\\\\");
        break;
      case '/':
        vBuf.append("\\/");
        break;
      // A tab or newline is emitted as "\t" or "\n": JSON takes no raw control char.
      case '\t':
        vBuf.append("\\t");
        break;
      // Carriage returns are dropped entirely.
      case '\r':
        break;
      case '\n':
        vBuf.append("\\n");
        break;
      default:
        vBuf.append(vCar);
      }
    }
    return new XString(vBuf.toString());
  }

  public void serialize(StringBuilder pOut) {
    pOut.append("escapeJson(");
    fArg.serialize(pOut);
    pOut.append(")");
  }

}
