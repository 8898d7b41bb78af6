/*
 * Runs the ItemsInAir condition, where rows match on whether WspSrcUtil.isAirUri holds for their
 * URI. match builds an ItemInAirPredicate for row-by-row tests. search asks the workspace root's
 * collection handler to scan the "air" collection and wraps each node it finds into a result row
 * through ItemInAirIt. The expression carries no parameters, so init only returns this.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.wsp.src.search.exp.ItemsInAir;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.Comparator;
import java.util.Iterator;

public class ItemsInAirExecExp extends ExecutableExpBase {

  /**
   * Compares isAirUri with fResultAttempted, so a true flag keeps air rows and a false flag keeps
   * all other rows.
   */
  public static class ItemInAirPredicate implements ISearchPredicate {
    protected boolean fResultAttempted;

    public ItemInAirPredicate(boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
    }

    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      return WspSrcUtil.isAirUri(pEntry.getRowUri()) == fResultAttempted;
    }

    public int getCostHint() {
      return 1;
    }
  }

  /**
   * Adapts the collection scan to result rows; every element is cast to ISrcNode, so the scan must
   * yield nodes.
   */
  public static class ItemInAirIt extends IteratorWrapperBase<ISearchResultRow.ISearchResultRowInternal> {
    protected ISearchContext.ISearchContextInternal fContext;

    public ItemInAirIt(ISearchContext.ISearchContextInternal pContext, Iterator<ISrcContent> pSubIt) {
      super(pSubIt);
      fContext = pContext;
    }

    @Override
    public boolean hasNext() {
      // Abort is checked on every hasNext, which ends the iteration early even when the scan has
      // more elements.
      if(fContext.isAborted()) return false;
      return super.hasNext();
    }

    @Override
    public ISearchResultRow.ISearchResultRowInternal next() {
      return new ResultRowSrcNode((ISrcNode) fSub.next(), fContext);
    }
  }

  public ItemsInAirExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public boolean isSearchable() {
    return true;
  }

  public ISearchExecutableExp init(ItemsInAir pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    return new ItemInAirPredicate(matchValue());
  }

  /**
   * If any step is missing, whether the workspace aspect, the collection handler or the scan
   * result, the method falls through to an empty iterator.
   */
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) {
    IHWorkspace vWsp = (IHWorkspace) pContext.getSrcFrom().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    if(vWsp != null) {
      ISrcNode vRoot = vWsp.findNodeByUri("");
      ISrcCollectionHandler vCollHandler = (ISrcCollectionHandler) vRoot.getAspect(ISrcCollectionHandler.TYPE);
      if(vCollHandler != null) {
        Iterator<ISrcContent> vAirItems = vCollHandler.scanCollection("air");
        if(vAirItems != null) {
          return new ItemInAirIt(pContext, vAirItems);
        }
      }
    }
    return CollectionUtil.EMPTY_ITERATOR;
  }

  /**
   * Natural order is by plain source URI, paired with COMPARATOR_srcUri.
   */
  public String getNaturalOrderKey() {
    return "srcUri";
  }

  @Override
  public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder(ISearchContext.ISearchContextInternal pContext) {
    return ISearchResultRow.COMPARATOR_srcUri;
  }
}
