package eu.velvevo.commons.util.lang;

/**
 * Reads the options given as strings.
 */
public class Options {

  /**
   * @return true only for "false" (any case, spaces around ignored).
   */
  public static boolean isFalse(String pValue) {
    // Null and any other text give false, so isFalse is not the opposite of isTrue: null is
    // neither.
    return pValue != null && pValue.trim().equalsIgnoreCase("false");
  }

  /**
   * @return true for Boolean.TRUE and for "true" (any case, spaces around ignored).
   */
  public static boolean isTrue(Object pValue) {
    // Any object: Boolean.TRUE gives "true" through toString.
    return pValue != null && pValue.toString().trim().equalsIgnoreCase("true");
  }
}
