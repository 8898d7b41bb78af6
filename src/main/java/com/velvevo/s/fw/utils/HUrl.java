package com.velvevo.s.fw.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL helpers.
 */
public class HUrl {

  /**
   * Decodes the %XX escapes of a URI; unlike a form, '+' stays '+'.
   * @param pCharset null for UTF-8.
   */
  public static String decodeURI(String pUri, String pCharset) throws UnsupportedEncodingException {
    return URLDecoder.decode(pUri.replace("+", "%2B"), pCharset != null ? pCharset : "UTF-8");
  }
}
