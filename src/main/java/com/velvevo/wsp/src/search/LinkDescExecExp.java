/*
 * Computes descendant links. From a start item it follows the Ref attributes whose link name
 * matches to the referenced items, then repeats from each newly added item, gathering rows in a
 * sorted set. LinkChildrenExecExp extends this class and replaces the walk with a single level.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;

import java.util.SortedSet;

public class LinkDescExecExp extends LinkExecExpBase {

  public LinkDescExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public LinkDescExecExp init(LinkDesc pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    initLink(pExp, pMakeContext);
    return this;
  }

  @Override
  protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl, ISearchContext.ISearchContextInternal pContext) {
    // Recursively adds the items referenced by pStart (attrs are stored as type, name, value triples); recursion stops on items already in the result.
    XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
    // The lock spans the full walk, nested calls included, and the finally block releases it on
    // the abort return too.
    vItemCache.getWsp().acquireLock();
    try {
      Object[] vAttrs = vItemCache.hGetAttrs();
      if (vAttrs != null) {
        for (int i = 0; i < vAttrs.length; i = i + 3) {
          String vType = (String) vAttrs[i];
          if (vType == "Ref" && isLinkNameMatch(vAttrs[i + 1].toString(), pContext)) {
            XItemCache.XRef vRef = (XItemCache.XRef) vAttrs[i + 2];
            // A Ref with no target, or a target whose source is null, adds nothing.
            if (vRef.fPtd != null) {
              if (pContext.isAborted())
                return;
              WspSrcNodeItem vPtdSrc = vRef.fPtd.getSource();
              if (vPtdSrc != null) {
                // Recursing only after a successful add bounds the walk on cycles. If A refers to
                // B and B refers to A, starting at A adds B and recurses into B, which adds A and
                // recurses into A. There the add of B fails, and the walk stops.
                if (pListResult.add((pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext) : new ResultRow(vPtdSrc.getSrcUri(), pContext)))) {
                  xAddLinks(pListResult, vPtdSrc, pIsFromWspImpl, pContext);
                }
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
