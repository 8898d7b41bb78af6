package eu.velvevo.xml.utils;

/**
 * Character classes of XML, in place of xalan's org.apache.xml.utils.XMLChar: only isSpace.
 */
public class XMLChar {

  /**
   * True for the whitespace of XML (S): space, tab, line feed and carriage return.
   */
  public static boolean isSpace(int pC) {
    // Only these four count; other Unicode spaces such as U+00A0 give false.
    return pC == ' ' || pC == '\t' || pC == '\n' || pC == '\r';
  }
}
