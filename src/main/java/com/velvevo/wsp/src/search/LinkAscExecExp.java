/*
 * Computes ascendant links. From a start item it follows the item cache's incoming pointers to the
 * items that point at it, then repeats from each newly added item, collecting rows in a sorted
 * set. init hands the expression to initLink, and isAscendantSearch reports true.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

public class LinkAscExecExp extends LinkExecExpBase {

  public LinkAscExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkAscExecExp init(LinkAsc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    initLink(pExp, pMakeContext);
    return this;
  }

  @Override
  protected boolean isAscendantSearch() {
    return true;
  }

  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) {
    // Recursively adds the items pointing to pStart; recursion stops on items already in the result.
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // The workspace lock is held for the whole pointer walk, nested calls included, and the
    // finally block releases it even on an early abort return.
    vItemCache.getWsp().acquireLock();
    try {
      for (XItemCache.XRef vPointer = vItemCache.getFirstPointer(); vPointer != null; vPointer = vPointer.fNextPointer) {
        if (pContext.isAborted())
          return;
        // The name filter is applied only when isLinkNameMatchable() is true; otherwise every
        // pointer counts.
        if (!isLinkNameMatchable() || this.isLinkNameMatch(vPointer.getRefName(), pContext)) {
          WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
          // pIsFromWspImpl chooses between a node-backed row and a URI-only row. A false add means
          // the row is already in the set, which stops the recursion and keeps cycles from
          // looping: when A and B point at each other, each is added once.
          if(pListResult.add((pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext)))){
            xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext);
          }
        }
      }
    } finally {
      vItemCache.getWsp().releaseLock();
    }
  }
}
