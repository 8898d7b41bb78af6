/*
 * Checks that SvcToken hands out a different token on each call, maps a token back to its stored
 * value, and gives null for an unknown token or once the timeout has passed.
 */
package eu.velvevo.core.service.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SvcTokenTest {

  @Test
  void tokenGivesItsValueUntilItExpires() {
    SvcToken<String> vSvc = new SvcToken<String>();
    String vTk = vSvc.newToken("a1");
    assertNotEquals(vTk, vSvc.newToken("a1"));
    assertEquals("a1", vSvc.getFromToken(vTk));
    assertNull(vSvc.getFromToken("unknown"));
    // With a timeout of zero, a new token is already expired at its first lookup.
    vSvc.setTimeout(0);
    assertNull(vSvc.getFromToken(vSvc.newToken("a2")));
  }
}
