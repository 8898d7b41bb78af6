/*
 * Checks that openWsAuthSession gives the user of the account only while the auth stamp in the
 * session properties matches that user's current stamp.
 */
package eu.velvevo.core.execframe.websocket;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.User;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.universe.Universe;

class AuthWsTempTokenTest {

  @Test
  void authStampCheckedAgainOnOpen() {
    Universe vUniv = new Universe("u");
    vUniv.getUserMgr().putUser(new User("a1", null));
    ExecFrameWebSocket vFrame = new ExecFrameWebSocket(vUniv, "ws");
    AuthWsTempToken vAuth = new AuthWsTempToken();
    Map<String, Object> vProps = new HashMap<>();
    vProps.put(IUser.PROP_account, "a1");
    // An account given with no auth stamp yields null.
    assertNull(vAuth.openWsAuthSession(vProps, vFrame));
    vProps.put(IUser.PROP_authStamp, UserUtils.getAuthStamp(vUniv.getUser("a1")));
    // With the stamp of the current user, that same User object is returned.
    assertSame(vUniv.getUser("a1"), vAuth.openWsAuthSession(vProps, vFrame));
    // The account declared again: the stamp of the handshake no longer holds.
    vUniv.getUserMgr().putUser(new User("a1", null));
    assertNull(vAuth.openWsAuthSession(vProps, vFrame));
    vProps.put(IUser.PROP_account, "gone");
    // An unknown account also yields null.
    assertNull(vAuth.openWsAuthSession(vProps, vFrame));
  }
}
