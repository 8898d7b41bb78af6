/*
 * Swaps a configured leading prefix of a URL's text for another one, leaving any URL without that
 * prefix untouched.
 */
package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * &lt;switchPrefixUrl oldPrefix newPrefix/&gt;: a URL that starts with oldPrefix starts with
 * newPrefix instead; other URLs are unchanged.
 */
public class SwitchPrefixUrlRCRw implements IRewriteUrl {

  protected String fOldPrefix;

  protected String fNewPrefix;

  @Override
  public URL rewrite(URL pUrl) {
    String vUrl = pUrl.toExternalForm();
    // The same instance is returned, which tells callers that the URL did not change.
    if (!vUrl.startsWith(fOldPrefix)) return pUrl;
    try {
      return new URL(fNewPrefix + vUrl.substring(fOldPrefix.length()));
    } catch (MalformedURLException e) {
      // Wrapped because rewrite may not throw a checked exception.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, FragmentSaxHandlerBase pParentLoader) {
    fOldPrefix = pAttributes.getValue("oldPrefix");
    fNewPrefix = pAttributes.getValue("newPrefix");
  }
}
