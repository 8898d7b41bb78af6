/*
 * Tests SvcRemoteContent objects built by hand, with no application server. Providers are added in
 * order, and a URL goes to the first one whose predicate matches it. Redirects are followed
 * against a small loopback HttpServer whose paths count down. The address matcher and the
 * live-link rewriting are checked with fixed URLs.
 */
package eu.velvevo.core.service.remotecontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

import com.sun.net.httpserver.HttpServer;

import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.core.service.remotecontent.spi.ForbidRCSpi;
import eu.velvevo.core.service.remotecontent.spi.HttpRCSpi;
import eu.velvevo.core.service.remotecontent.spi.ScDepotRCSpi;
import eu.velvevo.src.transform.TransformVolatileException;

/**
 * The rules under the actions: provider order, redirects, refused addresses, live links.
 */
class RemoteContentRulesTest {

  /**
   * Builds the predicate from a hosts attribute, as if it came from XML, and sets it on the
   * provider directly.
   */
  protected static RemoteContentSpi hosts(RemoteContentSpi pSpi, String pHosts) {
    AttributesImpl vAtts = new AttributesImpl();
    vAtts.addAttribute("", "hosts", "hosts", "CDATA", pHosts);
    pSpi.fPredicate = UrlPredicates.parseUrlFilter(vAtts, null);
    return pSpi;
  }

  @Test
  void firstMatchingProviderWins() {
    SvcRemoteContent vSvc = new SvcRemoteContent();
    vSvc.addRemoteContentProvider(hosts(new ForbidRCSpi(), "a.example.org"));
    vSvc.addRemoteContentProvider(new HttpRCSpi());
    // ForbidRCSpi comes first and matches a.example.org, so that host is refused, while other
    // hosts fall through to HttpRCSpi.
    assertFalse(vSvc.isRequestable("http://a.example.org/x"));
    assertTrue(vSvc.isRequestable("http://b.example.org/x"));
    vSvc = new SvcRemoteContent();
    vSvc.addRemoteContentProvider(new HttpRCSpi());
    vSvc.addRemoteContentProvider(hosts(new ForbidRCSpi(), "a.example.org"));
    // In the reverse order HttpRCSpi takes a.example.org before ForbidRCSpi is asked.
    assertTrue(vSvc.isRequestable("http://a.example.org/x"));
    // The ftp URL is refused even with HttpRCSpi first.
    assertFalse(vSvc.isRequestable("ftp://a.example.org/x"));
  }

  @Test
  void redirectsFollowedUpToTheLimit() throws Exception {
    HttpServer vRemote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    vRemote.createContext("/", pEx -> {
      String vPath = pEx.getRequestURI().getPath();
      // The last path segment is the number of redirects left: /r/2 leads to /r/1, then to /r/0,
      // which answers 200 with "end".
      int vLeft = Integer.parseInt(vPath.substring(vPath.lastIndexOf('/') + 1));
      if (vLeft > 0) pEx.getResponseHeaders().add("Location", vPath.startsWith("/away/") ? "http://localhost:" + pEx.getLocalAddress().getPort() + "/r/0" : "/r/" + (vLeft - 1));
      // A 302 is sent with -1, meaning no body; the final 200 declares the 3 bytes of "end".
      pEx.sendResponseHeaders(vLeft > 0 ? 302 : 200, vLeft > 0 ? -1 : 3);
      if (vLeft == 0) pEx.getResponseBody().write("end".getBytes());
      pEx.close();
    });
    vRemote.start();
    try {
      String vBase = "http://127.0.0.1:" + vRemote.getAddress().getPort();
      SvcRemoteContent vSvc = new SvcRemoteContent();
      vSvc.addRemoteContentProvider(hosts(new HttpRCSpi(), "127.0.0.1"));
      // Starting at sMaxRedirects leaves exactly that many redirects, the most allowed.
      try (InputStream vIn = vSvc.getContent(vBase + "/r/" + SvcRemoteContent.sMaxRedirects, false).newInputStream(false)) {
        assertEquals("end", new String(vIn.readAllBytes()));
      }
      assertEquals(200, vSvc.getStatus(vBase + "/r/" + SvcRemoteContent.sMaxRedirects));
      // One redirect more fails, with the count in the message.
      TransformVolatileException vExc = assertThrows(TransformVolatileException.class, () -> vSvc.getContent(vBase + "/r/" + (SvcRemoteContent.sMaxRedirects + 1), false));
      assertTrue(vExc.getMessage().startsWith("Too many (" + (SvcRemoteContent.sMaxRedirects + 1) + ")"), vExc.getMessage());
      // getStatus answers -1 where getContent throws.
      assertEquals(-1, vSvc.getStatus(vBase + "/r/" + (SvcRemoteContent.sMaxRedirects + 1)));
      // A redirect goes to the provider of its target: none takes localhost here.
      vExc = assertThrows(TransformVolatileException.class, () -> vSvc.getContent(vBase + "/away/1", false));
      assertTrue(vExc.getMessage().startsWith("No provider found for redirected url"), vExc.getMessage());
    } finally {
      vRemote.stop(0);
    }
  }

  @Test
  void localAndPrivateAddressesRefused() throws Exception {
    UrlPredicates.InetAddrMatcher vPublicOnly = new UrlPredicates.InetAddrMatcher().setIpLocal(Boolean.FALSE).setIpPrivate(Boolean.FALSE);
    // Loopback in IPv4 and IPv6, the any address, link-local, the three private IPv4 ranges, an
    // IPv6 unique local address and an empty host are all refused.
    for (String vHost : new String[] {"127.0.0.1", "[::1]", "0.0.0.0", "169.254.1.1", "10.1.2.3", "172.16.0.1", "192.168.0.1", "[fd00::1]", ""}) {
      assertFalse(vPublicOnly.match(new URL("http://" + vHost + "/x")), vHost);
    }
    assertTrue(vPublicOnly.match(new URL("http://203.0.113.5/x")));
    // With setIpLocal(TRUE) the matcher accepts loopback.
    assertTrue(new UrlPredicates.InetAddrMatcher().setIpLocal(Boolean.TRUE).match(new URL("http://127.0.0.1/x")));
  }

  @Test
  void liveLinkDropsTheVersionSegments() {
    SvcRemoteContent vSvc = new SvcRemoteContent();
    vSvc.addRemoteContentProvider(new ScDepotRCSpi());
    // Each path segment loses its @ suffix, while the query is kept.
    assertEquals("http://h/p/x?q", vSvc.getLiveLink("http://h/p@v/x?q"));
    assertEquals("http://h/a/b/c", vSvc.getLiveLink("http://h/a@1/b@2/c"));
    // An @ in the query is not a version marker and stays, both with and without version segments
    // in the path.
    assertEquals("http://h/a?q=@", vSvc.getLiveLink("http://h/a@1?q=@"));
    assertEquals("http://h/a?q=@", vSvc.getLiveLink("http://h/a?q=@"));
  }
}
