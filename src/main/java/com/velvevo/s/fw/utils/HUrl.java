package com.velvevo.s.fw.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * URL helpers.
 */
public class HUrl {

  protected static final String sHexa = "0123456789ABCDEF";

  /**
   * Percent-encodes, in the charset, the characters that a URL cannot hold; the others, '%' and the
   * delimiters included, are kept.
   */
  public static String hEncodeUrlQueryString(String pUrl, String pCharset) {
    StringBuilder vBuf = null;
    for (int i = 0; i < pUrl.length(); i++) {
      char vC = pUrl.charAt(i);
      // Printable ASCII other than these nine stays, so '%' is never escaped again: "a%20 b" gives
      // "a%20%20b".
      if (vC > 0x20 && vC < 0x7f && "\"<>\\^`{|}".indexOf(vC) < 0) {
        if (vBuf != null) vBuf.append(vC);
        continue;
      }
      // The builder is made at the first character to encode; until then the input itself is the
      // result.
      if (vBuf == null) vBuf = new StringBuilder(pUrl.length() + 16).append(pUrl, 0, i);
      // A surrogate pair is encoded as one code point: in UTF-8 a character outside the BMP gives
      // four %XX.
      int vEnd = Character.isHighSurrogate(vC) && i + 1 < pUrl.length() ? i + 2 : i + 1;
      for (byte vB : pUrl.substring(i, vEnd).getBytes(Charset.forName(pCharset))) {
        // The 0xf mask after the shift keeps negative bytes to two hex digits.
        vBuf.append('%').append(sHexa.charAt((vB >> 4) & 0xf)).append(sHexa.charAt(vB & 0xf));
      }
      i = vEnd - 1;
    }
    return vBuf != null ? vBuf.toString() : pUrl;
  }

  /**
   * Decodes the %XX escapes of a URI; unlike a form, '+' stays '+'.
   * @param pCharset null for UTF-8.
   */
  public static String decodeURI(String pUri, String pCharset) throws UnsupportedEncodingException {
    // Escaping '+' first keeps URLDecoder from turning it into a space.
    return URLDecoder.decode(pUri.replace("+", "%2B"), pCharset != null ? pCharset : "UTF-8");
  }
}
