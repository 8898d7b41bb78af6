/*
 * Moves a URL to another host and port, keeping its scheme, path, query and fragment, with the
 * target set once from the config element.
 */
package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * &lt;switchDomain newDomain="host[:port]"/&gt;: the URL gets this host and port, and keeps its
 * scheme, path, query and fragment.
 */
public class SwitchDomainRCRw implements IRewriteUrl {

  protected String fNewDomain;

  @Override
  public URL rewrite(URL pUrl) {
    try {
      return new URL(pUrl.getProtocol() + "://" + fNewDomain + pUrl.getFile() + (pUrl.getRef() != null ? "#" + pUrl.getRef() : ""));
    } catch (MalformedURLException e) {
      // Wrapped because rewrite may not throw a checked exception.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, FragmentSaxHandlerBase pParentLoader) {
    // Taken as is, so "host" or "host:port" lands verbatim after the "://".
    fNewDomain = pAttributes.getValue("newDomain");
  }
}
