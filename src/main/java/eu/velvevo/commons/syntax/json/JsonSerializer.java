/*
 * Writes JSON text to an Appendable as the calls come, with no stack of open containers: two flags
 * decide where commas go. fNeedComma is set after each value or closed container and cleared when
 * one opens; fAfterKey is set by key and cleared by the next value, so a value after a key takes
 * no comma. val dispatches on the runtime type and recurses through maps, iterables and arrays, so
 * nested data follows the same comma rules. An IOException from the Appendable is rethrown
 * unchecked through TunneledException.
 */
package eu.velvevo.commons.syntax.json;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Map;

import eu.velvevo.commons.util.lang.TunneledException;

public class JsonSerializer implements IJsonSerializer {

  /**
   * Writes into the default StringBuilder, so the Appendable's toString is the JSON text.
   */
  public static String stringify(Object pValue) {
    JsonSerializer vJson = new JsonSerializer();
    vJson.val(pValue);
    return vJson.getAppendable().toString();
  }

  protected final Appendable fOut;

  /** True when the next value in the current object or array must be preceded by a comma. */
  protected boolean fNeedComma;

  /** True just after a key: the value that follows takes no comma. */
  protected boolean fAfterKey;

  public JsonSerializer() {
    this(new StringBuilder());
  }

  public JsonSerializer(Appendable pOut) {
    fOut = pOut;
  }

  @Override
  public Appendable getAppendable() {
    return fOut;
  }

  @Override
  public IJsonSerializer startObject() {
    xBeforeValue();
    xAppend("{");
    // A new container starts with no pending comma, so its first member is written bare.
    fNeedComma = false;
    return this;
  }

  @Override
  public IJsonSerializer endObject() {
    xAppend("}");
    fNeedComma = true;
    return this;
  }

  @Override
  public IJsonSerializer startArray() {
    xBeforeValue();
    xAppend("[");
    fNeedComma = false;
    return this;
  }

  @Override
  public IJsonSerializer endArray() {
    xAppend("]");
    fNeedComma = true;
    return this;
  }

  @Override
  public IJsonSerializer key(String pKey) {
    // Keys do their own comma check. Trace for {"a":1,"b":2}: startObject clears fNeedComma, key a
    // writes no comma, 1 sets fNeedComma, key b writes the comma, and 2 follows its key with none.
    if (fNeedComma) xAppend(",");
    xAppendString(pKey);
    xAppend(":");
    fAfterKey = true;
    return this;
  }

  @Override
  public IJsonSerializer valArray(Object pArray) {
    return val(pArray);
  }

  @Override
  public IJsonSerializer valString(String pValue) {
    // A null string is written as the literal null, not as a quoted "null".
    if (pValue == null) return val(null);
    xBeforeValue();
    xAppendString(pValue);
    fNeedComma = true;
    return this;
  }

  @Override
  public IJsonSerializer valNumber(long pValue) {
    xBeforeValue();
    xAppend(Long.toString(pValue));
    fNeedComma = true;
    return this;
  }

  @Override
  public IJsonSerializer valBoolean(boolean pValue) {
    xBeforeValue();
    xAppend(pValue ? "true" : "false");
    fNeedComma = true;
    return this;
  }

  @Override
  public IJsonSerializer val(Object pValue) {
    if (pValue == null) {
      xBeforeValue();
      xAppend("null");
      fNeedComma = true;
    } else if (pValue instanceof CharSequence || pValue instanceof Character) {
      valString(pValue.toString());
    } else if (pValue instanceof Boolean) {
      valBoolean((Boolean) pValue);
    } else if (pValue instanceof Number) {
      Number vNum = (Number) pValue;
      if (vNum instanceof Double || vNum instanceof Float) {
        double vD = vNum.doubleValue();
        // NaN and infinities have no JSON form and are written as null.
        if (Double.isNaN(vD) || Double.isInfinite(vD)) return val(null);
        // Whole doubles below 1e15 in size are written as integers, e.g. 3.0 gives 3; larger ones
        // such as 1e20 keep Double.toString and give 1.0E20.
        if (vD == Math.rint(vD) && Math.abs(vD) < 1e15) return valNumber((long) vD);
      }
      xBeforeValue();
      xAppend(vNum.toString());
      fNeedComma = true;
    } else if (pValue instanceof Enum) {
      valString(((Enum<?>) pValue).name());
    } else if (pValue instanceof IJsonisable) {
      ((IJsonisable) pValue).writeJson(this);
    } else if (pValue instanceof Map) {
      startObject();
      for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pValue).entrySet()) {
        // Keys go through String.valueOf, so a null key becomes "null" and any other key its
        // toString.
        key(String.valueOf(vEntry.getKey())).val(vEntry.getValue());
      }
      endObject();
    } else if (pValue instanceof Iterable) {
      startArray();
      for (Object vItem : (Iterable<?>) pValue) val(vItem);
      endArray();
    } else if (pValue.getClass().isArray()) {
      startArray();
      for (int i = 0, vLen = Array.getLength(pValue); i < vLen; i++) val(Array.get(pValue, i));
      endArray();
    } else {
      valString(pValue.toString());
    }
    return this;
  }

  protected void xBeforeValue() {
    // No comma after a key, since the colon already separates the two.
    if (fNeedComma && !fAfterKey) xAppend(",");
    fAfterKey = false;
  }

  protected void xAppendString(String pStr) {
    StringBuilder vBuf = new StringBuilder(pStr.length() + 2);
    vBuf.append('"');
    for (int i = 0; i < pStr.length(); i++) {
      char vC = pStr.charAt(i);
      switch (vC) {
        case '"':
          vBuf.append("\\\"");
          break;
        case '\\':
          vBuf.append("\\\\");
          break;
        case '\n':
          vBuf.append("\\n");
          break;
        case '\r':
          vBuf.append("\\r");
          break;
        case '\t':
          vBuf.append("\\t");
          break;
        default:
          if (vC < 0x20 || vC == '\u2028' || vC == '\u2029') {
            vBuf.append(String.format("\\u%04x", (int) vC));
          } else {
            vBuf.append(vC);
          }
      }
    }
    vBuf.append('"');
    xAppend(vBuf);
  }

  protected void xAppend(CharSequence pStr) {
    try {
      fOut.append(pStr);
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }
}
