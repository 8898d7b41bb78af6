/*
 * Tests ResMgr version lookup on the sample resource folder. search wraps searchLocalRes for the
 * key "theme": it turns the bound strings into ScVersion objects, or null for no bound, and turns
 * the resource found into its version string, so each assertion compares one version or null.
 */
package eu.velvevo.wsp.res.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;

/**
 * On the sample resources: "theme" in 1.0.0 and 2.0.0, in "en" and "fr".
 */
class ResMgrTest {

  protected ResMgr fMgr = new ResMgr();

  @BeforeEach
  void init() throws Exception {
    fMgr.initMgr(new File("src/main/config/res"));
  }

  protected String search(String pLang, String pMax, String pMin) {
    IRes vRes = fMgr.searchLocalRes("theme", pLang, pMax != null ? new ScVersion(pMax) : null, pMin != null ? new ScVersion(pMin) : null);
    return vRes != null ? vRes.getVersion().toString() : null;
  }

  @Test
  void versionRangesGiveTheHighestVersionBetweenTheBounds() {
    assertEquals("2.0.0", search("fr", null, null));
    // The third argument is the upper bound and the fourth the lower one. Max 1.9 leaves only
    // 1.0.0, min 1.0.1 leaves only 2.0.0, and "1" as both bounds still admits 1.0.0.
    assertEquals("1.0.0", search("fr", "1.9", null));
    assertEquals("2.0.0", search("fr", null, "1.0.1"));
    assertEquals("1.0.0", search("fr", "1", "1"));
    assertNull(search("fr", "0.9", null));
    // Between 1.1 and 1.9 neither 1.0.0 nor 2.0.0 fits, so nothing is found.
    assertNull(search("fr", "1.9", "1.1"));
    assertTrue(fMgr.searchLocalRes("theme", "en", null, null).getLocalFile().isFile());
  }

  @Test
  void missingLanguageOrKeyFindsNothing() {
    assertNull(search("de", null, null));
    assertNull(search(null, null, null));
    assertTrue(fMgr.searchLocalRes("nokey").isEmpty());
  }
}
