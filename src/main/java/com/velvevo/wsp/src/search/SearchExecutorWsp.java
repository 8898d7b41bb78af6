/*
 * Turns workspace search expressions into executable expressions bound to this executor and its
 * workspace. makeExecutableExp compares the exact runtime class of the expression against a fixed
 * list and builds the matching executable, passing this executor and the make context to its init.
 * A subclass never takes its parent's branch, which is why ItemCodeOrTitle, a subclass of
 * ItemTitleRegexp, has its own entry. The executor never coalesces with another executor and does
 * not claim to be optimized for logical expressions.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.FullXPath;
import com.velvevo.src.search.exp.LinkAsc;
import com.velvevo.src.search.exp.LinkChildren;
import com.velvevo.src.search.exp.LinkDesc;
import com.velvevo.src.search.exp.LinkParents;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.exp.NavigateGraph;
import com.velvevo.wsp.src.search.exp.ItemCodeOrTitle;
import com.velvevo.wsp.src.search.exp.ItemExternals;
import com.velvevo.wsp.src.search.exp.ItemModel;
import com.velvevo.wsp.src.search.exp.ItemOrphan;
import com.velvevo.wsp.src.search.exp.ItemSgnRegexp;
import com.velvevo.wsp.src.search.exp.ItemSrcType;
import com.velvevo.wsp.src.search.exp.ItemStatus;
import com.velvevo.wsp.src.search.exp.ItemTitleRegexp;
import com.velvevo.wsp.src.search.exp.Items;
import com.velvevo.wsp.src.search.exp.ItemsInAir;

public class SearchExecutorWsp implements ISearchExecutor {

  /**
   * Le workspace sur lequel on travaille
   */
  protected HWorkspaceFs            fWsp     = null;


  /**
   * Keeps the given workspace as is, with no null check.
   */
  public SearchExecutorWsp(HWorkspaceFs pWsp) {
    super();
    fWsp = pWsp;
  }


  /**
   * Always false, so expressions handled here are never merged with those of any other executor.
   */
  @Override
  public boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    return false;
  }

  /**
   * Always false, whatever the expression.
   */
  @Override
  public boolean isOptimizedForLogicalExp() {
    return false;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    // Dispatch uses class identity rather than instanceof, so each concrete expression class must
    // be listed explicitly to be handled.
    Class<?> vClass = pExp.getClass();
    if (vClass == Items.class)
      return new ItemsExecExp(this).init((Items) pExp, pMakeContext);
    if (vClass == ItemSrcType.class)
      return new ItemSrcTypeExecExp(this).init((ItemSrcType) pExp, pMakeContext);
    if (vClass == ItemTitleRegexp.class)
      return new ItemTitleRegexpExecExp(this).init((ItemTitleRegexp) pExp, pMakeContext);
    if (vClass == ItemCodeOrTitle.class)
      return new ItemCodeOrTitleExecExp(this).init((ItemCodeOrTitle) pExp, pMakeContext);
    if (vClass == ItemSgnRegexp.class)
      return new ItemSgnRegexpExecExp(this).init((ItemSgnRegexp) pExp, pMakeContext);
    if (vClass == ItemModel.class)
      return new ItemModelExecExp(this).init((ItemModel) pExp, pMakeContext);
    if (vClass == ItemStatus.class)
      return new ItemStatusExecExp(this).init((ItemStatus) pExp, pMakeContext);
    if (vClass == ItemOrphan.class)
      return new ItemOrphanExecExp(this).init((ItemOrphan) pExp, pMakeContext);
    if (vClass == ItemExternals.class)
      return new ItemExternalsExecExp(this).init((ItemExternals) pExp, pMakeContext);
    if (vClass == ItemsInAir.class)
      return new ItemsInAirExecExp(this).init((ItemsInAir) pExp, pMakeContext);
    if (vClass == FullText.class)
      return new FullTextExecExp(this).init((FullText) pExp, pMakeContext);
    if (vClass == FullXPath.class)
      return new FullXPathExecExp(this).init((FullXPath) pExp, pMakeContext);
    if (vClass == LinkDesc.class)
      return new LinkDescExecExp(this).init((LinkDesc) pExp, pMakeContext);
    if (vClass == LinkChildren.class)
      return new LinkChildrenExecExp(this).init((LinkChildren) pExp, pMakeContext);
    if (vClass == LinkAsc.class)
      return new LinkAscExecExp(this).init((LinkAsc) pExp, pMakeContext);
    if (vClass == LinkParents.class)
      return new LinkParentsExecExp(this).init((LinkParents) pExp, pMakeContext);
    if (vClass == LinkParentsOutOfFolder.class)
      return new LinkParentsOutOfFolderExecExp(this).init((LinkParentsOutOfFolder) pExp, pMakeContext);
    if (vClass == NavigateGraph.class)
      return new NavigateGraphExecExp(this).init((NavigateGraph) pExp, pMakeContext);    
    // Any expression class not listed above yields null.
    return null;
  }

}
