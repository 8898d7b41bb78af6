package eu.velvevo.core.universe;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

/**
 * Base of the loaders of the parts of a universe. Its context adapts to the source node being
 * read.
 */
public abstract class UniverseSubLoaderBase extends FragmentSaxHandlerBase {

  /**
   * Matches "${name}"; group 1 is the name, up to the first '}'. "${a}${b}" gives two matches, and
   * "${}" gives none.
   */
  protected static final Pattern sSystemProp = Pattern.compile("\\$\\{([^}]+)\\}");

  protected IUniverse.IUniverseInternal fUniverse;

  protected IDataResolver fDataResolver;

  public void setUniverse(IUniverse.IUniverseInternal pUniverse) {
    fUniverse = pUniverse;
  }

  public void setCurrentDataResolver(IDataResolver pDataResolver) {
    fDataResolver = pDataResolver;
  }

  /**
   * Null until a context is set; otherwise the context adapted to a source node.
   */
  public ISrcNode getCurrentSrcNode() {
    return fContext != null ? fContext.getAdapted(ISrcNode.class) : null;
  }

  /**
   * The properties that values of the config may refer to: the system properties.
   */
  public Properties getInitProperties() {
    return System.getProperties();
  }

  /**
   * Replaces each "${name}" by the system property of that name; an unknown one is kept.
   */
  public String replaceSystemProps(String pValue) {
    if (pValue == null) return null;
    Matcher vMatcher = sSystemProp.matcher(pValue);
    StringBuilder vBuf = new StringBuilder();
    while (vMatcher.find()) {
      // The properties are read again for each match, so a change made meanwhile is seen.
      String vProp = getInitProperties().getProperty(vMatcher.group(1));
      // quoteReplacement keeps a '$' or '\' of the value literal, since appendReplacement would
      // read them as group references. With user.home=/h, "${user.home}/x" gives "/h/x".
      vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(vProp != null ? vProp : vMatcher.group()));
    }
    vMatcher.appendTail(vBuf);
    return vBuf.toString();
  }
}
