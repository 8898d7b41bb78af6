package eu.velvevo.xml.utils;

/**
 * Tests on qualified names, in place of xalan's org.apache.xml.utils.QName: only the static tests.
 */
public class QName {

  /**
   * True for the name of a namespace declaration: "xmlns" or "xmlns:prefix".
   */
  public static boolean isXMLNSDecl(String pAttRawName) {
    // The length test comes first, so charAt(5) is only read on longer names. "xmlns:a" gives true
    // and "xmlnsx" gives false.
    return pAttRawName.startsWith("xmlns") && (pAttRawName.length() == 5 || pAttRawName.charAt(5) == ':');
  }

  /**
   * True when pQName has the prefix pPrefix; the empty prefix matches a name without one.
   */
  public static boolean isPrefixMatch(String pQName, String pPrefix) {
    // A name without a colon gives index -1, raised to 0, so it matches only the empty prefix.
    // "a:b" matches "a"; "ab:c" does not.
    return Math.max(pQName.indexOf(':'), 0) == pPrefix.length() && pQName.startsWith(pPrefix);
  }
}
