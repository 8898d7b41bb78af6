package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.collections.IPredicate;

import java.net.URL;

/**
 * A migration rule: the URLs that match its predicate (all when it has none) are rewritten.
 */
public class MigrateUrl {

  protected IPredicate<URL> fPredicate;

  protected IRewriteUrl fRewrite;

  public boolean match(URL pUrl) {
    return fPredicate == null || fPredicate.match(pUrl);
  }

  public URL rewrite(URL pUrl) {
    // Without a rewrite, a matched URL comes back unchanged.
    return fRewrite != null ? fRewrite.rewrite(pUrl) : pUrl;
  }
}
