package eu.velvevo.core.service.token;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

/**
 * Store of temporary tokens, each standing for a value (an account for AuthWsTempToken) until it
 * expires. Its dialog gives a token for the calling user's account.
 */
public class SvcToken<T> extends SvcBase {

  /**
   * One SecureRandom serves every instance, since it can be shared across threads.
   */
  protected static final SecureRandom sRandom = new SecureRandom();

  protected static class TokenEntry<T> {
    protected final T fValue;
    protected final long fExpiry;

    protected TokenEntry(T pValue, long pExpiry) {
      fValue = pValue;
      fExpiry = pExpiry;
    }
  }

  /** Lifetime of a token in ms. */
  protected long fTimeout = 60000;

  /**
   * Tokens are created and read by concurrent requests.
   */
  protected final Map<String, TokenEntry<T>> fTokens = new ConcurrentHashMap<String, TokenEntry<T>>();

  public void setTimeout(long pTimeout) {
    fTimeout = pTimeout;
  }

  /**
   * @return a new token for the value; the expired ones are forgotten.
   */
  public String newToken(T pValue) {
    long vNow = System.currentTimeMillis();
    // Expired entries are purged each time a token is made, so tokens that are never read again do
    // not pile up.
    fTokens.values().removeIf(vEntry -> vEntry.fExpiry <= vNow);
    // 24 random bytes give 192 bits, which encode to exactly 32 URL-safe characters with no
    // padding.
    byte[] vBytes = new byte[24];
    sRandom.nextBytes(vBytes);
    String vToken = Base64.getUrlEncoder().withoutPadding().encodeToString(vBytes);
    // A timeout of zero or less makes the token expire at once, because the checks use <=.
    fTokens.put(vToken, new TokenEntry<T>(pValue, vNow + fTimeout));
    return vToken;
  }

  /**
   * @return the value of the token, or null when it is unknown or expired.
   */
  public T getFromToken(String pToken) {
    TokenEntry<T> vEntry = pToken != null ? fTokens.get(pToken) : null;
    if (vEntry == null) return null;
    if (vEntry.fExpiry <= System.currentTimeMillis()) {
      // The two-argument remove drops only this entry, not one put under the same key in the
      // meantime.
      fTokens.remove(pToken, vEntry);
      return null;
    }
    return vEntry.fValue;
  }

  @Override
  public ISvcDialog newDialog() {
    // The dialog hands accounts to the service, so it takes it as SvcToken<String>, which is how
    // SvcTokenLoader builds it.
    return new SvcTokenDialog((SvcToken<String>) this);
  }
}
