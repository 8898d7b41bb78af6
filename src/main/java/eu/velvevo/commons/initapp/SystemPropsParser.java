package eu.velvevo.commons.initapp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the system properties named in a text.
 */
public class SystemPropsParser {

  /**
   * Group 1 is the name between the braces, so "${}" does not match and stays as it is.
   */
  protected static final Pattern sProp = Pattern.compile("\\$\\{([^}]+)\\}");

  /**
   * Replaces each "${name}" by the system property of that name; an unknown one is kept.
   */
  public static String replaceProps(String pValue) {
    Matcher vMatcher = sProp.matcher(pValue);
    StringBuilder vBuf = new StringBuilder();
    while (vMatcher.find()) {
      // quoteReplacement keeps '$' and '\' in a value literal. The default is the whole match, so
      // an unknown name stays.
      vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(System.getProperty(vMatcher.group(1), vMatcher.group())));
    }
    vMatcher.appendTail(vBuf);
    return vBuf.toString();
  }
}
