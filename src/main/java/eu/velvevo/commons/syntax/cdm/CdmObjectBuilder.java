/*
 * Reads one string by recursive descent: fPos is the shared cursor, xValue dispatches on the next
 * non-space character to the object, array, string, keyword or number readers, and each reader
 * leaves fPos just past what it consumed. xNextIs skips spaces and consumes one expected
 * character, which drives the comma and bracket checks. Every syntax error becomes an exception
 * carrying the current offset and the whole text.
 */
package eu.velvevo.commons.syntax.cdm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eu.velvevo.commons.log.LogMgr;

/**
 * Builds objects (Map, List, String, Number, Boolean, null) from their text. Only the JSON syntax
 * is read here.
 */
public class CdmObjectBuilder {

  /**
   * @return the object, or null for a null or empty text.
   */
  public static Object parseCdmOrJson(String pText) {
    if (pText == null || pText.trim().isEmpty()) return null;
    CdmObjectBuilder vBuilder = new CdmObjectBuilder(pText);
    Object vResult = vBuilder.xValue();
    vBuilder.xSkipSpaces();
    // Anything but spaces after the first value is an error, e.g. "1 2" fails at offset 2.
    if (vBuilder.fPos < pText.length()) throw vBuilder.xError();
    return vResult;
  }

  protected final String fText;

  protected int fPos;

  protected CdmObjectBuilder(String pText) {
    fText = pText;
  }

  protected Object xValue() {
    xSkipSpaces();
    if (fPos >= fText.length()) throw xError();
    char vC = fText.charAt(fPos);
    switch (vC) {
      case '{': {
        fPos++;
        Map<String, Object> vMap = new LinkedHashMap<String, Object>();
        if (xNextIs('}')) return vMap;
        do {
          xSkipSpaces();
          // Keys must be quoted strings; a duplicate key keeps the last value at the first key's
          // position in the LinkedHashMap.
          if (fPos >= fText.length() || fText.charAt(fPos) != '"') throw xError();
          String vKey = xString();
          if (!xNextIs(':')) throw xError();
          vMap.put(vKey, xValue());
        } while (xNextIs(','));
        if (!xNextIs('}')) throw xError();
        return vMap;
      }
      case '[': {
        fPos++;
        List<Object> vList = new ArrayList<Object>();
        if (xNextIs(']')) return vList;
        do {
          vList.add(xValue());
        } while (xNextIs(','));
        if (!xNextIs(']')) throw xError();
        return vList;
      }
      case '"':
        return xString();
      default:
        // Keywords are matched as prefixes: "trueX" reads true, then fails at the X.
        if (fText.startsWith("true", fPos)) {
          fPos += 4;
          return Boolean.TRUE;
        } else if (fText.startsWith("false", fPos)) {
          fPos += 5;
          return Boolean.FALSE;
        } else if (fText.startsWith("null", fPos)) {
          fPos += 4;
          return null;
        }
        return xNumber();
    }
  }

  protected String xString() {
    StringBuilder vBuf = new StringBuilder();
    fPos++;
    while (fPos < fText.length()) {
      char vC = fText.charAt(fPos++);
      if (vC == '"') return vBuf.toString();
      if (vC == '\\') {
        if (fPos >= fText.length()) break;
        char vE = fText.charAt(fPos++);
        switch (vE) {
          case 'b': vBuf.append('\b'); break;
          case 'f': vBuf.append('\f'); break;
          case 'n': vBuf.append('\n'); break;
          case 'r': vBuf.append('\r'); break;
          case 't': vBuf.append('\t'); break;
          case 'u':
            if (fPos + 4 > fText.length()) throw xError();
            vBuf.append((char) Integer.parseInt(fText.substring(fPos, fPos + 4), 16));
            fPos += 4;
            break;
          // Any other escaped character is kept as it is, e.g. "\/" gives "/".
          default: vBuf.append(vE);
        }
      } else {
        vBuf.append(vC);
      }
    }
    // Reached when the text ends before the closing quote or right after a backslash.
    throw xError();
  }

  protected Number xNumber() {
    int vStart = fPos;
    while (fPos < fText.length() && "+-0123456789.eE".indexOf(fText.charAt(fPos)) >= 0) fPos++;
    String vNum = fText.substring(vStart, fPos);
    try {
      // Without '.', 'e' or 'E' the text is an integer: "42" gives Integer, "3000000000" exceeds
      // int and gives Long; "1.5" or "1e3" gives Double.
      if (vNum.indexOf('.') < 0 && vNum.indexOf('e') < 0 && vNum.indexOf('E') < 0) {
        long vLong = Long.parseLong(vNum);
        if (vLong >= Integer.MIN_VALUE && vLong <= Integer.MAX_VALUE) return Integer.valueOf((int) vLong);
        return Long.valueOf(vLong);
      }
      return Double.valueOf(vNum);
    } catch (NumberFormatException e) {
      // Moves back to the number's start so the error offset points at it; an empty match, as at
      // "x", fails here too.
      fPos = vStart;
      throw xError();
    }
  }

  protected boolean xNextIs(char pC) {
    xSkipSpaces();
    if (fPos < fText.length() && fText.charAt(fPos) == pC) {
      fPos++;
      return true;
    }
    return false;
  }

  protected void xSkipSpaces() {
    while (fPos < fText.length() && Character.isWhitespace(fText.charAt(fPos))) fPos++;
  }

  protected RuntimeException xError() {
    return LogMgr.newException("Syntax error at offset %s in: %s", fPos, fText);
  }
}
