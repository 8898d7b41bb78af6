package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

/**
 * FuncExtension zz:escapeJs() : <br>
 * Retourne la chaîne échappée pour utilisation dans une chaîne javascript
 */
public class ZXPathEscapeJs extends ZXPath {

  protected Expression fArg = null;

  public ZXPathEscapeJs() {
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

    StringBuilder vBuf = new StringBuilder((int) (vString.length() * 1.1 + 5));
    for (int i = 0; i < vString.length(); i++) {
      char vCar = vString.charAt(i);
      // Both quote kinds are escaped, so the output fits inside a single- or double-quoted
      // literal. "/" becomes "\/", so "</" can never appear in the output.
      switch (vCar) {
      case '\"':
        vBuf.append("\\\"");
        break;
      case '\'':
        vBuf.append("\\'");
        break;
      case '\\':
        vBuf.append("\\\\");
        break;
      case '/':
        vBuf.append("\\/");
        break;
      case '\t':
        // A tab is emitted as a backslash followed by the raw char, which reads as a tab; a newline
        // as "\n", since a backslash before a raw newline would drop it.
        vBuf.append("\\\t");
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
    pOut.append("escapeJs(");
    fArg.serialize(pOut);
    pOut.append(")");
  }

}
