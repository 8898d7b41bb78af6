package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;

/**
 * An alias of the URLs that start with a prefix (unalias), for example "depot:a/b" for
 * "http://depot.example.org/a/b" with the alias "depot" and the prefix "http://depot.example.org/".
 */
public class AliasDomain {

  protected final String fAlias;

  protected final String fUnalias;

  protected IPredicate<URL> fPredicate;

  public AliasDomain(String pAlias, String pUnalias) {
    fAlias = pAlias;
    fUnalias = pUnalias;
  }

  /**
   * The scheme of the aliased URLs.
   */
  public String getAlias() {
    return fAlias;
  }

  /**
   * True when the URL starts with the prefix and matches the predicate, if any.
   */
  public boolean match(URL pUrl) {
    // The predicate can only narrow the prefix match; it never widens it.
    return pUrl.toExternalForm().startsWith(fUnalias) && (fPredicate == null || fPredicate.match(pUrl));
  }

  public String alias(URL pUrl) {
    return fAlias + ':' + pUrl.toExternalForm().substring(fUnalias.length());
  }

  public String unalias(String pUrl) {
    // The URL must start with the alias and ':'; "depot:a/b" skips 6 characters and gives the
    // prefix followed by "a/b".
    return fUnalias + pUrl.substring(fAlias.length() + 1);
  }
}
