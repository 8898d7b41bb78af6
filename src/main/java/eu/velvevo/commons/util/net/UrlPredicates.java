package eu.velvevo.commons.util.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IPredicate;

/**
 * Conditions on URLs, read from the attributes of a config element.
 */
public class UrlPredicates {

  /**
   * The name is everything up to the first '}'.
   */
  protected static final Pattern sProp = Pattern.compile("\\$\\{([^}]+)\\}");

  /**
   * Reads a URL filter; every given attribute must match (none: every URL matches):
   * <ul>
   * <li><code>urlRegexp</code>: a regexp that the whole URL matches;</li>
   * <li><code>hosts</code>: host names separated by spaces, one of them is the host of the URL;</li>
   * <li><code>ipLocal</code>, <code>ipPrivate</code>: "true" or "false", see InetAddrMatcher.</li>
   * </ul>
   * A "${name}" in a value is replaced by the property of that name (kept when there is none).
   */
  public static IPredicate<URL> parseUrlFilter(Attributes pAtts, Properties pProps) {
    // A missing attribute gives no pattern, so no regexp condition; an invalid regexp throws while
    // parsing the filter.
    final Pattern vRegexp = ObjectConverter.getPattern(xGetValue(pAtts, "urlRegexp", pProps));
    String vHostsAtt = xGetValue(pAtts, "hosts", pProps);
    // Compared in lowercase: "Host.A" in hosts matches host "host.a". A blank attribute gives the
    // set {""}, which only matches URLs with an empty host.
    final Set<String> vHosts = vHostsAtt != null ? new HashSet<String>(Arrays.asList(vHostsAtt.trim().toLowerCase(Locale.ROOT).split("\\s+"))) : null;
    String vIpLocal = xGetValue(pAtts, "ipLocal", pProps);
    String vIpPrivate = xGetValue(pAtts, "ipPrivate", pProps);
    // Boolean.valueOf gives TRUE only for "true" in any case; any other text, such as "yes", gives
    // FALSE, which refuses rather than leaves free.
    final InetAddrMatcher vAddrMatcher = vIpLocal != null || vIpPrivate != null ? new InetAddrMatcher().setIpLocal(vIpLocal != null ? Boolean.valueOf(vIpLocal.trim()) : null).setIpPrivate(vIpPrivate != null ? Boolean.valueOf(vIpPrivate.trim()) : null) : null;
    // The regexp must match the whole external form (matches, not find). The host resolution comes
    // last and only runs when the other conditions hold.
    return (pUrl) -> (vRegexp == null || vRegexp.matcher(pUrl.toExternalForm()).matches())
        && (vHosts == null || vHosts.contains(pUrl.getHost().toLowerCase(Locale.ROOT)))
        && (vAddrMatcher == null || vAddrMatcher.match(pUrl));
  }

  protected static String xGetValue(Attributes pAtts, String pName, Properties pProps) {
    String vValue = pAtts.getValue(pName);
    // Without properties the value is returned as is, "${...}" included.
    if (vValue == null || pProps == null) return vValue;
    Matcher vMatcher = sProp.matcher(vValue);
    StringBuilder vBuf = new StringBuilder();
    while (vMatcher.find()) {
      String vProp = pProps.getProperty(vMatcher.group(1));
      // quoteReplacement keeps '$' and '\' of the property literal; an unknown name puts back the
      // "${name}" text itself.
      vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(vProp != null ? vProp : vMatcher.group()));
    }
    vMatcher.appendTail(vBuf);
    return vBuf.toString();
  }

  /**
   * Matches the URLs whose host has only addresses of the required kinds: local (loopback, any or
   * link-local) and private (site-local, IPv6 unique local) are each required (TRUE), refused
   * (FALSE) or free (null). A host that does not resolve does not match.
   */
  public static class InetAddrMatcher implements IPredicate<URL> {

    /**
     * Null leaves the kind free; the same holds for fIpPrivate.
     */
    protected Boolean fIpLocal;

    protected Boolean fIpPrivate;

    public InetAddrMatcher setIpLocal(Boolean pIpLocal) {
      fIpLocal = pIpLocal;
      return this;
    }

    public InetAddrMatcher setIpPrivate(Boolean pIpPrivate) {
      fIpPrivate = pIpPrivate;
      return this;
    }

    @Override
    public boolean match(URL pUrl) {
      InetAddress[] vAddrs;
      try {
        // Resolved on every call; any failure, an unknown host included, makes the URL not match.
        vAddrs = InetAddress.getAllByName(pUrl.getHost());
      } catch (Exception e) {
        return false;
      }
      // Every address must meet the conditions: a host with both a loopback and a public address
      // fails ipLocal "true" and ipLocal "false" alike.
      for (InetAddress vAddr : vAddrs) {
        boolean vLocal = vAddr.isLoopbackAddress() || vAddr.isAnyLocalAddress() || vAddr.isLinkLocalAddress();
        // IPv6 unique local is fc00::/7: the first byte with its low bit cleared is 0xfc, so first
        // bytes 0xfc and 0xfd both count.
        boolean vPrivate = vAddr.isSiteLocalAddress() || (vAddr instanceof Inet6Address && (vAddr.getAddress()[0] & 0xfe) == 0xfc);
        if (fIpLocal != null && fIpLocal.booleanValue() != vLocal) return false;
        if (fIpPrivate != null && fIpPrivate.booleanValue() != vPrivate) return false;
      }
      return true;
    }
  }
}
