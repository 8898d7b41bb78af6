/*
 * Checks the MimeMgr lookups between extensions, URLs and content types, and which of two entries
 * for one MIME type wins.
 */
package eu.velvevo.commons.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MimeMgrTest {

  @Test
  void lookupsByExtUrlAndContentType() {
    MimeMgr vMgr = MimeMgr.getDefaultMimeMgr();
    // Extension lookup ignores case and a leading dot.
    assertEquals("image/png", vMgr.searchMimeFromExt(".PNG"));
    assertEquals("image/png", vMgr.searchMimeFromExt("png"));
    // Only the last extension of the last path segment counts, and the query is dropped, so
    // style.min.css gives text/css.
    assertEquals("text/css", vMgr.searchMimeFromUrl("http://h/a.b/style.min.css?v=1"));
    // The dot in the folder a.b is not taken as an extension.
    assertNull(vMgr.searchMimeFromUrl("http://h/a.b/noext"));
    // A slash inside the query does not change which segment is read.
    assertEquals("text/css", vMgr.searchMimeFromUrl("http://h/style.css?from=a/b"));
    assertEquals("css", MimeMgr.extractLastExtFromUrlNoPoint("http://h/style.css?from=a/b"));
    assertEquals("htm", vMgr.searchExtFromContentType("text/html; charset=UTF-8"));
    // The charset value comes back in lower case.
    assertEquals("utf-8", MimeMgr.extractCharsetFromContentType("text/html; charset=UTF-8", null));
  }

  @Test
  void nonDefaultEntryLosesToDefault() {
    MimeMgr vMgr = new MimeMgr();
    vMgr.addEntry("txt", "text/plain", true);
    vMgr.addEntry("log", "text/plain", false);
    vMgr.addEntry("TXT", "text/x-other", false);
    // Of the two text/plain entries, the one added with true (txt) is the answer.
    assertEquals("txt", vMgr.searchExtFromMime("text/plain"));
    // TXT is the same extension as txt, but because it was added with false it does not replace
    // text/plain.
    assertEquals("text/plain", vMgr.searchMimeFromExt("txt"));
    assertEquals("text/plain", vMgr.searchMimeFromExt("log"));
  }
}
