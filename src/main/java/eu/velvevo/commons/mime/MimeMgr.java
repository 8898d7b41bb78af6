/*
 * Maps file extensions to MIME types and back through two parallel lists, where index i pairs
 * fExt[i] with fMime[i]. Static helpers split a Content-Type value and take the last extension
 * from a URL. Lookups scan the lists from the end and return the first match, ignoring case.
 * addEntry appends default associations but inserts other entries before any entry already sharing
 * their extension or type, so among entries that share either one, a default entry is found first.
 * A shared instance filled with built-in entries is created at class load.
 */
package eu.velvevo.commons.mime;

import java.util.ArrayList;

public class MimeMgr {
  /**
   * getDefaultMimeMgr returns this same instance, so entries added to it are seen by every caller.
   * addDefaultEntries returns this, so the field is built in one expression.
   */
  protected static MimeMgr sDefaultMimeMgr = new MimeMgr().addDefaultEntries();
  
  public static MimeMgr getDefaultMimeMgr() {
    return sDefaultMimeMgr;
  }

  /**
   * Parallel lists that addEntry keeps at the same length; an extension and its type share an
   * index.
   */
  protected ArrayList<String> fExt;
  protected ArrayList<String> fMime;

  public MimeMgr() {
    fExt = new ArrayList<String>();
    fMime = new ArrayList<String>();
  }

  /**
   * Same as the two-argument form with a null default.
   */
  @Deprecated
  public static String extractCharsetFromContentType(String pContentType) {
    return extractCharsetFromContentType(pContentType, null);
  }

  /**
   * Finds the first "charset=" (case-sensitive) and returns the value after it: "text/html;
   * charset=windows-1252; q=1" gives "windows-1252". Null input, no charset, or nothing after the
   * "=" gives pDefault. Quotes around the value are kept.
   */
  public static String extractCharsetFromContentType(String pContentType, String pDefault) {
    if(pContentType != null){
      int vIdx = -1;
      vIdx = pContentType.indexOf("charset=");
      if(vIdx >= 0){
        vIdx += 8;
        // A value starting with utf-8 or iso-8859-1 in any case comes back in lower case, so
        // "UTF-8" gives "utf-8"; only the prefix is compared.
        if(pContentType.regionMatches(true, vIdx, "utf-8", 0, "utf-8".length())){
          return "utf-8";
        } else if(pContentType.regionMatches(true, vIdx, "iso-8859-1", 0, "iso-8859-1".length())){
          return "iso-8859-1";
        }
        if(pContentType.length() == vIdx){
          return pDefault;
        }
        // The value ends at the first space or ";" after it, whichever comes first. With neither,
        // it runs to the end.
        int vIdxEnd = pContentType.indexOf(" ", vIdx);
        int vIdxSemi = pContentType.indexOf(";", vIdx);
        // Takes the semicolon when there is no space or the semicolon comes first, so "charset=a;b
        // c" gives "a".
        if(vIdxEnd < 0 || (vIdxSemi >= 0 && vIdxSemi < vIdxEnd)){
          vIdxEnd = vIdxSemi;
        }
        if(vIdxEnd < 0){
          return pContentType.substring(vIdx);
        }
        return pContentType.substring(vIdx, vIdxEnd);
      }
    }
    return pDefault;
  }

  /**
   * Returns the part before the first ';' untrimmed: "text/html; charset=utf-8" gives "text/html".
   * Input without ';' comes back unchanged, and null input returns null.
   */
  public static String extractMimeFromContentType(String pContentType) {
    if (pContentType != null) {
      int vIdx = -1;
      vIdx = pContentType.indexOf(";");
      if (vIdx >= 0) {
        return pContentType.substring(0, vIdx);
      }
    }
    return pContentType;
  }

  /**
   * Returns the last extension with its dot and ignores any query string: "/doc/file.tar.gz?v=1"
   * gives ".gz". The dot must lie in the last path segment, so "/a.b/c" gives null; a slash that
   * appears only inside the query does not count.
   */
  public static String extractLastExtFromUrl(String pUrl) {
    if (pUrl != null) {
      int vIdxQs = pUrl.indexOf('?');
      if (vIdxQs < 0) {
        vIdxQs = pUrl.length();
      }
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if (vIdx >= 0) {
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if (vSlash < 0 || vSlash > vIdxQs) {
          return pUrl.substring(vIdx, vIdxQs);
        }
      }
    }
    return null;
  }

  /**
   * Same rules without the dot: "/doc/file.tar.gz" gives "gz", and a name ending in "." gives an
   * empty string.
   */
  public static String extractLastExtFromUrlNoPoint(String pUrl) {
    if (pUrl != null) {
      int vIdxQs = pUrl.indexOf('?');
      if (vIdxQs < 0) {
        vIdxQs = pUrl.length();
      }
      int vIdx = pUrl.lastIndexOf('.', vIdxQs);
      if (vIdx >= 0) {
        int vSlash = pUrl.indexOf('/', vIdx + 1);
        if (vSlash < 0 || vSlash > vIdxQs) {
          return pUrl.substring(vIdx + 1, vIdxQs);
        }
      }
    }
    return null;
  }

  /**
   * Reverses the two extract helpers: ("text/html", "utf-8") gives "text/html; charset=utf-8"; a
   * null or empty charset leaves the type alone.
   */
  public static String buildContentType(String pMime, String pCharset) {
    if(pCharset != null && pCharset.length() != 0){
      return pMime + "; charset=" + pCharset;
    } else {
      return pMime;
    }
  }

  /**
   * Drops parameters but does not trim, unlike searchExtFromMime, so "text/css ;x" is compared as
   * "text/css " and finds nothing. Null input returns null.
   */
  public String searchExtFromContentType(String pContentType) {
    String vMimeType = extractMimeFromContentType(pContentType);
    for (int i = fMime.size() - 1; i >= 0; i--) {
      String vMime = fMime.get(i);
      if (vMime.equalsIgnoreCase(vMimeType)) {
        return fExt.get(i);
      }
    }
    return null;
  }

  /**
   * Trims before comparing; the extension comes back without a dot, as stored.
   */
  public String searchExtFromMime(String pMimeType) {
    if(pMimeType != null){
      String vMimeType = pMimeType.trim();
      for (int i = fMime.size() - 1; i >= 0; i--) {
        String vMime = fMime.get(i);
        if (vMime.equalsIgnoreCase(vMimeType)) {
          return fExt.get(i);
        }
      }
    }
    return null;
  }

  /**
   * Accepts the extension with or without a leading dot: ".JPG" skips the dot, has length 3 and
   * matches "jpg", giving "image/jpeg". The length check keeps "jpgx" from matching "jpg" as a
   * prefix.
   */
  public String searchMimeFromExt(String pExt) {
    if(pExt == null || pExt.length() == 0){
      return null;
    }
    int vOffset = 0;
    int vLenExt = pExt.length();
    if(pExt.charAt(0) == '.'){
      vOffset = 1;
      vLenExt--;
    }
    for (int i = fExt.size() - 1; i >= 0; i--) {
      String vExt = fExt.get(i);
      if (vLenExt == vExt.length() && vExt.regionMatches(true, 0, pExt, vOffset, vExt.length())) {
        return fMime.get(i);
      }
    }
    return null;
  }

  /**
   * A URL without an extension gives null.
   */
  public String searchMimeFromUrl(String pUrl) {
    return searchMimeFromExt(extractLastExtFromUrl(pUrl));
  }

  public void addEntry(String pExt, String pMime, boolean pIsDefaultAssociation) {
    if (!pIsDefaultAssociation) {
      // Searches run from the end, so a non-default entry goes before any entry sharing its ext or mime.
      int vOffset = fExt.size();
      // Stops at the lowest index whose extension or type matches, ignoring case; with no match,
      // the entry goes at the end. Existing entries are kept, never replaced.
      for (int i = 0; i < fExt.size(); i++) {
        String vExt = fExt.get(i);
        if (vExt.equalsIgnoreCase(pExt)) {
          vOffset = i;
          break;
        }
        String vMime = fMime.get(i);
        if (vMime.equalsIgnoreCase(pMime)) {
          vOffset = i;
          break;
        }
      }
      fExt.add(vOffset, pExt);
      fMime.add(vOffset, pMime);
    } else {
      // Appended last, so backward searches reach it before older entries with the same extension
      // or type.
      fExt.add(pExt);
      fMime.add(pMime);
    }
  }

  /**
   * Adds rather than replaces, so a second call doubles every entry. The non-default rows dtd and
   * java are added before txt and stay ahead of it, so looking up text/plain yields txt. map is
   * inserted before json, so application/json still yields json.
   */
  public MimeMgr addDefaultEntries() {
    addEntry("avi", "video/x-msvideo", true);
    addEntry("bin", "application/octet-stream", true);
    addEntry("bmp", "image/bmp", true);
    addEntry("cer", "application/x-x509-ca-cert", true);
    addEntry("class", "application/java", true);
    addEntry("css", "text/css", true);
    addEntry("dcr", "application/x-director", true);
    addEntry("doc", "application/msword", true);
    addEntry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", true);
    addEntry("dtd", "text/plain", false);
    addEntry("dv", "video/x-dv", true);
    addEntry("dvi", "application/x-dvi", true);
    addEntry("eps", "application/postscript", true);
    addEntry("exe", "application/octet-stream", true);
    addEntry("flac", "audio/flac", true);
    addEntry("flv", "video/x-flv", true);
    addEntry("gif", "image/gif", true);
    addEntry("htc", "text/x-component", true);
    addEntry("html", "text/html", true);
    addEntry("htm", "text/html", true);
    addEntry("jar", "application/java-archive", true);
    addEntry("java", "text/plain", false);
    addEntry("jnlp", "application/x-java-jnlp-file", true);
    addEntry("jpeg", "image/jpeg", true);
    addEntry("jpg", "image/jpeg", true);
    addEntry("ico", "image/x-icon", true);
    addEntry("js", "text/javascript", true);
    addEntry("json", "application/json", true);
    addEntry("latex", "application/x-latex", true);
    addEntry("map", "application/json", false);
    addEntry("mid", "audio/x-midi", true);
    addEntry("mjs", "text/javascript", false);
    addEntry("mkv", "video/x-matroska", true);
    addEntry("mov", "video/quicktime", true);
    addEntry("m3u8", "application/vnd.apple.mpegurl", true);
    addEntry("m4a", "audio/mp4a-latm", true);
    addEntry("mp3", "audio/mpeg", true);
    addEntry("mp4", "video/mp4", true);
    addEntry("mpd", "application/dash+xml", true);
    addEntry("mpg", "video/mpeg", true);
    addEntry("mpeg", "video/mpeg", true);
    addEntry("mml", "text/mathml", true);
    addEntry("odt", "application/vnd.oasis.opendocument.text", true);
    addEntry("ods", "application/vnd.oasis.opendocument.spreadsheet", true);
    addEntry("odp", "application/vnd.oasis.opendocument.presentation", true);
    addEntry("odg", "application/vnd.oasis.opendocument.graphics", true);
    addEntry("odf", "application/vnd.oasis.opendocument.formula", true);
    addEntry("oga", "audio/ogg", true);
    addEntry("ogg", "application/ogg", true);
    addEntry("ogv", "video/ogg", true);
    addEntry("opus", "audio/ogg", true);
    addEntry("pdf", "application/pdf", true);
    addEntry("pic", "image/pict", true);
    addEntry("png", "image/png", true);
    addEntry("pps", "application/vnd.ms-powerpoint", false);
    addEntry("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow", true);
    addEntry("ppt", "application/vnd.ms-powerpoint", true);
    addEntry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", true);
    addEntry("ps", "application/postscript", true);
    addEntry("qt", "video/quicktime", true);
    addEntry("qti", "image/x-quicktime", true);
    addEntry("rm", "application/vnd.rn-realmedia", true);
    addEntry("rnc", "application/relax-ng-compact-syntax", true);
    addEntry("rng", "text/xml", true);
    addEntry("rtf", "application/rtf", true);
    addEntry("scar", "application/scenari.scar", true);
    addEntry("scwsp", "application/scenari.scwsp", true);
    addEntry("wsppack", "application/scenari.wsppack", true);
    addEntry("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide", true);
    addEntry("snd", "audio/basic", true);
    addEntry("svg", "image/svg+xml", true);
    addEntry("svgz", "image/svg+xml", false);
    addEntry("svm", "image/x-svm", true);
    addEntry("swf", "application/x-shockwave-flash", true);
    addEntry("tar", "application/x-tar", true);
    addEntry("tex", "application/x-tex", true);
    addEntry("txt", "text/plain", true);
    addEntry("vtt", "text/vtt", true);
    addEntry("wav", "audio/x-wav", true);
    addEntry("webm", "video/webm", true);
    addEntry("wmf", "image/x-wmf", true);
    addEntry("xhtml", "application/xhtml+xml", true);
    addEntry("xls", "application/vnd.ms-excel", true);
    addEntry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true);
    addEntry("xpi", "application/x-xpinstall", true);
    addEntry("xsl", "text/xml", false);
    addEntry("xbl", "text/xml", false);
    addEntry("xul", "text/xml", false);
    addEntry("xml", "text/xml", true);
    addEntry("zip", "application/zip", true);
    return this;
  }

}
