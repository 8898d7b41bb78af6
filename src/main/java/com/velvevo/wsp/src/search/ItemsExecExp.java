/*
 * Runs the Items search condition over a workspace's item cache. It selects items whose URI lies
 * strictly between an optional after bound and an optional before bound, and that do not start
 * with any excluded prefix. init copies the three parameter functions from the Items expression.
 * match turns their evaluated values into an ItemsPredicate that tests rows one at a time, while
 * search slices the workspace's cached item map by key and streams the slice through ItemsIt. Both
 * paths require all three parameters to be static and throw ScException otherwise, and in
 * complementarySearch mode search returns the items outside the range instead.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.UriTreeComparator;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.wsp.src.search.exp.Items;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.ConcatenedCollection;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ConcurrentNavigableMap;

public class ItemsExecExp extends ExecutableExpBase {

  /**
   * Tests a single row against bounds that are already evaluated to strings; an empty bound string
   * disables that side of the range.
   */
  public static class ItemsPredicate implements ISearchPredicate {
    protected String fComputedAfterUri, fComputedBeforeUri;
    protected String[] fExcludes;
    protected boolean fResultAttempted;

    public ItemsPredicate(String pAfterUri, String pBeforeUri, String[] pExcludes, boolean pResultAttempted) {
      fComputedAfterUri = pAfterUri;
      fComputedBeforeUri = pBeforeUri;
      fExcludes = pExcludes;
      fResultAttempted = pResultAttempted;
    }

    /**
     * Each rejection returns the negation of fResultAttempted, and only a row that passes every
     * test returns fResultAttempted itself. So the flag decides whether in-range or out-of-range
     * rows match.
     */
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      String vUri = pEntry.getRowUri();
      if (vUri == null)
        return !fResultAttempted;
      for (int i = 0; i < fExcludes.length; i++) {
        if (vUri.startsWith(fExcludes[i]))
          return !fResultAttempted;
      }
      // The after bound is exclusive: a URI equal to it, or ordered before it by
      // UriTreeComparator, fails.
      if (fComputedAfterUri.length() > 0) {
        if (UriTreeComparator.SINGLETON.compare(fComputedAfterUri, vUri) >= 0)
          return !fResultAttempted;
      }
      // The before bound is exclusive as well, so a URI equal to it, or ordered after it, fails.
      if (fComputedBeforeUri.length() > 0) {
        if (UriTreeComparator.SINGLETON.compare(fComputedBeforeUri, vUri) <= 0)
          return !fResultAttempted;
      }
      return fResultAttempted;
    }

    /**
     * Fixed cost hint for this predicate; ItemInAirPredicate reports 1.
     */
    public int getCostHint() {
      return 2;
    }
  }

  /**
   * Parameter functions set by init. Each must have a cost hint of zero or less when match or
   * search runs.
   */
  protected ISearchFunction fAfterUri, fBeforeUri, fExclude;

  /**
   * Lazily pulls cached items from fSub into the one-row buffer fNext inherited from
   * IteratorBufferedNextBase, skipping excluded items and items that are not real.
   */
  public static class ItemsIt extends IteratorBufferedNextBase<ISearchResultRow.ISearchResultRowInternal> {
    protected ISearchContext.ISearchContextInternal fContext;
    protected Iterator<IItemCache> fSub;
    protected String[] fExcludes;

    public ItemsIt(Iterator<IItemCache> pSub, ISearchContext.ISearchContextInternal pContext, String[] pExcludes) {
      fContext = pContext;
      fSub = pSub;
      fExcludes = pExcludes;
    }

    @Override
    public boolean hasNext() {
      // A row that is already buffered is reported without checking the abort flag or advancing
      // fSub.
      if (fNext != null) return true;
      // Abort is checked once per call, before the scan, so a long run of skipped items is not
      // interrupted.
      if(fContext.isAborted()) return false;
      while (fSub.hasNext()) {
        IItemCache vNext = fSub.next();
        if (isIncluded(vNext.getUri())) {
          // Only items whose isReal() is true yield a row; the source node is wrapped together
          // with the context.
          if (vNext.isReal()) {
            fNext = new ResultRowSrcNode(vNext.getSource(), fContext);
            break;
          }
        }
      }
      return fNext != null;
    }

    /**
     * A plain prefix test: the exclude "/tmp" drops "/tmp/x" and also "/tmpfile".
     */
    protected boolean isIncluded(String pItemUri) {
      for (int i = 0; i < fExcludes.length; i++) {
        if (pItemUri.startsWith(fExcludes[i]))
          return false;
      }
      return true;
    }
  }

  public ItemsExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  /**
   * Stores only the parameter functions; they are evaluated later, on each call to match or
   * search, against that call's context.
   */
  public ItemsExecExp init(Items pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fAfterUri = pExp.getAfterUri();
    fBeforeUri = pExp.getBeforeUri();
    fExclude = pExp.getExclude();
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    // A cost hint of zero or less marks a parameter as static, the only kind this class evaluates.
    if (fAfterUri.getCostFuncHint() <= 0 && fBeforeUri.getCostFuncHint() <= 0) {
      if (fExclude.getCostFuncHint() > 0)
        throw new ScException("exclude parameter can't be dynamic");
      String vAfterUri = fAfterUri.evaluate(pContext).toString();
      String vBeforeUri = fBeforeUri.evaluate(pContext).toString();
      String vExclude = fExclude.evaluate(pContext).toString();
      // The exclude value is split on ";" by ObjectConverter.getStringList into the prefix array
      // that the predicate scans.
      return new ItemsPredicate(vAfterUri, vBeforeUri, ObjectConverter.getStringList(vExclude, ";"), matchValue());
    }
    throw new ScException("afterUri and beforeUri parameters can't be dynamic");
  }

  public boolean isSearchable() {
    return true;
  }

  public boolean isComplementarySearchable() {
    return true;
  }

  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) {
    if (fAfterUri.getCostFuncHint() <= 0 && fBeforeUri.getCostFuncHint() <= 0) {
      if (fExclude.getCostFuncHint() > 0)
        throw new ScException("exclude parameter can't be dynamic");

      // With no workspace aspect on the search source there is nothing to scan, so an empty
      // iterator is returned.
      IHWorkspace vWsp = (IHWorkspace) pContext.getSrcFrom().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      if (vWsp == null)
        return CollectionUtil.EMPTY_ITERATOR;
      // Switched on before getCachedItems is read, since every slice below comes from that cached
      // map alone.
      vWsp.enableModeAllItemsLoaded();

      String vAfterUri = fAfterUri.evaluate(pContext).toString();
      String vBeforeUri = fBeforeUri.evaluate(pContext).toString();
      String vExclude = fExclude.evaluate(pContext).toString();
      ConcurrentNavigableMap<String, IItemCache> vItems = vWsp.getCachedItems();

      // In complementary mode the slices use inclusive bounds, the exact complement of the
      // exclusive slices in the other branch. With keys ordered "/a" < "/b" < "/c", an after of
      // "/a" and a before of "/c" yield "/b" normally, and "/a" plus "/c" here.
      if (fMode == ISearchExecutableExp.ExecMode.complementarySearch) {

        // With neither bound set, nothing lies outside the range, so the final else returns an
        // empty iterator.
        if (vAfterUri.length() > 0) {

          if (vBeforeUri.length() > 0) {

            // after + before: a range left empty leaves every item outside it
            if (vAfterUri.compareTo(vBeforeUri) >= 0)
              return new ItemsIt(vItems.values().iterator(), pContext, ObjectConverter.getStringList(vExclude, ";"));
            // The head view and the tail view are wrapped into one collection so that a single
            // ItemsIt walks both parts.
            Collection<IItemCache> vConcat = new ConcatenedCollection(
                Arrays.asList(new Collection[] { vItems.headMap(vAfterUri, true).values(), vItems.tailMap(vBeforeUri, true).values() }));
            return new ItemsIt(vConcat.iterator(), pContext, ObjectConverter.getStringList(vExclude, ";"));

          } else
            // after
            vItems = vItems.headMap(vAfterUri, true);

        } else if (vBeforeUri.length() > 0)
          // before
          vItems = vItems.tailMap(vBeforeUri, true);

        else
          return CollectionUtil.EMPTY_ITERATOR;

      } else {

        // With neither bound set, this branch leaves vItems whole, so every cached item that is
        // not excluded is returned.
        if (vAfterUri.length() > 0) {

          if (vBeforeUri.length() > 0) {
            // after + before: no item lies between bounds in the wrong order
            if (vAfterUri.compareTo(vBeforeUri) >= 0)
              return CollectionUtil.EMPTY_ITERATOR;
            // Both ends are exclusive, as in ItemsPredicate.
            vItems = vItems.subMap(vAfterUri, false, vBeforeUri, false);
          } else {
            // after
            vItems = vItems.tailMap(vAfterUri, false);
          }

        } else if (vBeforeUri.length() > 0) {
          // before
          vItems = vItems.headMap(vBeforeUri, false);
        }
      }

      // Excludes are applied lazily by ItemsIt in both modes, so complementary results also leave
      // out excluded prefixes.
      return new ItemsIt(vItems.values().iterator(), pContext, ObjectConverter.getStringList(vExclude, ";"));
    }
    throw new ScException("afterUri and beforeUri parameters can't be dynamic");
  }

  /**
   * Declares results as naturally ordered by the source URI tree, paired with
   * COMPARATOR_srcUriTree in getNaturalOrder.
   */
  public String getNaturalOrderKey() {
    return "srcUriTree";
  }

  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder(ISearchContext.ISearchContextInternal pContext) {
    return ISearchResultRow.COMPARATOR_srcUriTree;
  }
}
