package eu.velvevo.xml.serializer.xerces;

import eu.velvevo.xml.serializer.XOutputFormat;

/**
 * The options of XMLSerializer, in place of xerces' org.apache.xml.serialize.OutputFormat: only the
 * encoding and the preservation of whitespace beside those of XOutputFormat.
 */
public class OutputFormat extends XOutputFormat {

  /**
   * UTF-8 when none is given.
   */
  protected String fEncoding;
  /**
   * XMLSerializer reads it for the document state when it is built, and again for each element
   * whose xml:space is not "preserve".
   */
  protected boolean fPreserveSpace = false;

  public OutputFormat(String pMethod, String pEncoding, boolean pIndenting) {
    fMethod = pMethod;
    // The name is also written in the XML declaration and, with an OutputStream, sets the writer's
    // charset.
    fEncoding = pEncoding != null ? pEncoding : "UTF-8";
    setIndenting(pIndenting);
  }

  public String getEncoding() {
    return fEncoding;
  }

  /**
   * Whether whitespace is written as it is when indenting, in the elements without xml:space.
   */
  public boolean getPreserveSpace() {
    return fPreserveSpace;
  }

  public void setPreserveSpace(boolean pPreserveSpace) {
    fPreserveSpace = pPreserveSpace;
  }
}
