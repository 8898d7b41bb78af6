/*
 * Writes XML text straight to an Appendable: each method appends its fragment at once, with no
 * check of tag nesting or call order. Attribute values and text pass through xEscape, while tag
 * and attribute names are appended as given. An IOException is rethrown unchecked through
 * TunneledException.
 */
package eu.velvevo.commons.syntax.xml;

import java.io.Closeable;
import java.io.IOException;

import eu.velvevo.commons.util.lang.TunneledException;

/**
 * Writes XML to an Appendable.
 */
public class XmlWriterAppendable implements IXmlWriter {

  protected final Appendable fOut;

  public XmlWriterAppendable(Appendable pOut) {
    fOut = pOut;
  }

  public Appendable getAppendable() {
    return fOut;
  }

  @Override
  public void writeHeaderXml(String pEncoding) {
    // A null encoding writes UTF-8 in the declaration; it does not change how characters reach
    // fOut.
    xAppend("<?xml version=\"1.0\" encoding=\"").xAppend(pEncoding != null ? pEncoding : "UTF-8").xAppend("\"?>\n");
  }

  @Override
  public void writeStartTag(String pName) {
    xAppend("<").xAppend(pName);
  }

  /**
   * A null value writes nothing.
   */
  @Override
  public void writeAttribute(String pName, String pValue) {
    // Lets callers pass optional attributes without their own null check.
    if (pValue == null) return;
    xAppend(" ").xAppend(pName).xAppend("=\"").xEscape(pValue).xAppend("\"");
  }

  @Override
  public void writeEndOpenTag() {
    xAppend(">");
  }

  @Override
  public void writeEndEmptyTag() {
    xAppend("/>");
  }

  @Override
  public void writeOpenTag(String pName) {
    xAppend("<").xAppend(pName).xAppend(">");
  }

  @Override
  public void writeEmptyTag(String pName) {
    xAppend("<").xAppend(pName).xAppend("/>");
  }

  @Override
  public void writeCloseTag(String pName) {
    xAppend("</").xAppend(pName).xAppend(">");
  }

  @Override
  public void writeText(String pText) {
    xEscape(pText);
  }

  @Override
  public void close() {
    try {
      // Only an Appendable that is also Closeable is closed; a StringBuilder is left as it is.
      if (fOut instanceof Closeable) ((Closeable) fOut).close();
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  protected XmlWriterAppendable xEscape(String pText) {
    for (int i = 0; i < pText.length(); i++) {
      char vC = pText.charAt(i);
      switch (vC) {
        case '<': xAppend("&lt;"); break;
        case '>': xAppend("&gt;"); break;
        case '&': xAppend("&amp;"); break;
        case '"': xAppend("&quot;"); break;
        // Newlines become a character reference so they survive in attribute values, where an XML
        // parser turns a raw newline into a space.
        case '\n': xAppend("&#10;"); break;
        default: xAppend(String.valueOf(vC));
      }
    }
    return this;
  }

  protected XmlWriterAppendable xAppend(CharSequence pStr) {
    try {
      fOut.append(pStr);
    } catch (IOException e) {
      throw TunneledException.wrap(e);
    }
    return this;
  }
}
