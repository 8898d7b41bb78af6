/*
 * Collects the direct children of a start item, meaning the items its Ref attributes point to
 * whose link name matches. It reuses the walk setup of LinkDescExecExp but does not recurse, and
 * isAddStartNode returns false.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

public class LinkChildrenExecExp extends LinkDescExecExp {

  public LinkChildrenExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkChildrenExecExp init(LinkChildren pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    initLink(pExp, pMakeContext);
    return this;
  }

  @Override
  protected boolean isAddStartNode() {
    return false;
  }

  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) {
    // Adds only the items directly referenced by pStart (attrs are stored as type, name, value triples).
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    vItemCache.getWsp().acquireLock();
    try {
      // The attributes are read under the workspace lock, which the finally block releases even on
      // an abort return.
      Object[] vAttrs = vItemCache.hGetAttrs();
      if (vAttrs != null) {
        // Here the name filter always runs, unlike LinkAscExecExp, which skips it when link names
        // are not matchable.
        for (int i = 0; i < vAttrs.length; i = i + 3) {
          String vType = (String) vAttrs[i];
          if (vType == "Ref" && isLinkNameMatch(vAttrs[i + 1].toString(), pContext)) {
            XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
            // Refs whose target fPtd is null are skipped, and abort is checked only once a live
            // target is found.
            if (vRef.fPtd != null) {
              if (pContext.isAborted())
                return;
              WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
              if(vPtdSrc != null) {
                // The add result is ignored: a child that is already present is not added again,
                // and no recursion follows.
                pListResult.add((pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext)));
              }
            }
          }
        }

      }
    } finally {
      vItemCache.getWsp().releaseLock();
    }
  }

}
