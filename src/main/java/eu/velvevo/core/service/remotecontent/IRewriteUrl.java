package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;

/**
 * Rewrites a URL. The classes are registered by the name of their config element, and
 * instantiated by their no-arg constructor.
 */
public interface IRewriteUrl {

  /**
   * A concurrent map, so classes can be registered while loaders read it.
   */
  public static final Map<String, Class<? extends IRewriteUrl>> REGISTER = new ConcurrentHashMap<>();

  /**
   * @return the rewritten URL, or pUrl itself when it is unchanged.
   */
  public URL rewrite(URL pUrl);

  /**
   * Called on a new instance with the attributes of its config element, before any rewrite.
   */
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, FragmentSaxHandlerBase pParentLoader);
}
