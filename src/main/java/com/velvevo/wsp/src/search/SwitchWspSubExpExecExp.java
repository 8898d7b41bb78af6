/*
 * Tests each result row by running a sub-expression as a count request from the same node found in
 * another workspace. init compiles the sub-expression once into a count request built with the
 * make context's executors. Each call to match makes a fresh sub-context from the outer one,
 * resolves the target workspace from the evaluated workspace function, and looks up the source
 * node's URI there. When no workspace resolves or the Search permission is lacking, the sub-search
 * starts from ISrcNode.NULL. The returned predicate runs the count per row and matches when the
 * count being above zero equals its expected flag, which match always sets to true.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.impl.RequestCompiled;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.wsp.src.search.exp.SwitchWspSubExp;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.service.search.SvcSearch_Perms;

public class SwitchWspSubExpExecExp extends ExecutableExpBase {

  /**
   * Compiled count request set by init; init must run before match or any predicate uses it.
   */
  protected ISearchRequestCompiled fSubRequest  = null;
  /**
   * Function yielding the target workspace reference; its text is evaluated on each match call.
   */
  protected ISearchFunction        fWsp         = ConstantFunc.EMPTYSTRING;
  
  public SwitchWspSubExpExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  public SwitchWspSubExpExecExp init(SwitchWspSubExp pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
    fWsp = pExp.getWsp();
    ISearchRequestEditable vReq = new RequestEditable();
    // A count result lets the predicate read a single integer from column 0 of the first row.
    vReq.setResultType(ISearchRequest.ResultType.count);
    vReq.setMainExpression(pExp.getSubExp());
    fSubRequest = new RequestCompiled(vReq, pMakeContext.getExecutors());
    return this;
  }

  @Override
  public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
    // Each match call gets its own sub-context, so predicates from separate calls do not share
    // state.
    ISearchContext vSubContext = fSubRequest.newContext();
    pContext.copyTo(vSubContext);
    // copyTo brings over the outer context's settings, and resetting the offset keeps the outer
    // offset from skipping hits in the sub-search.
    vSubContext.setStartOffset(0);
    // Only a workspace function with a cost hint of zero or less is handled; a positive hint
    // raises ScException.
    if (fWsp.getCostFuncHint() > 0) {
      throw new ScException("Not implemented");
    } else {
      // Prefers the source's ISrcNode aspect and otherwise wraps the source in a SrcNodeFrontEnd,
      // so the URI and workspace lookups below always have a node.
      ISrcNode vNode = (ISrcNode) pContext.getSrcFrom().getAspect(ISrcNode.TYPE);
      if (vNode == null) {
        vNode = new SrcNodeFrontEnd(pContext.getSrcFrom(), "");
      }
      String vWsp = fWsp.evaluate(pContext).toString();
      // Cas nominal : Switch Wsp vers un autre workspace
      IHWorkspace vSearchWsp = resolveWsp(vWsp, (IHWorkspace) vNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE));
      if (vSearchWsp != null && vSearchWsp.hasPermission(SvcSearch_Perms.Search, null)) {
        // The same URI is looked up in the target workspace, so the sub-search starts from the
        // matching node there.
        ISrcNode vNewNode = vSearchWsp.findNodeByUri(vNode.getSrcUri());
        vSubContext.setSrcFrom(vNewNode);
        // The predicate only tests whether the count is above zero, so one hit is enough.
        vSubContext.setMaxResults(1);
      } else {
        vSubContext.setSrcFrom(ISrcNode.NULL);
      }
    }
    return new SwitchWspSubRequestPredicate(vSubContext, true);
  }

  /**
   * Returns null when there is no current workspace or when the reference starts with "special:";
   * for example "special:x" gives null. Any other reference is looked up by that exact string in
   * the current workspace's repository.
   */
  public IHWorkspace resolveWsp(String pSearchedWspRef, IHWorkspace pCurrentWsp) {
    if (pCurrentWsp == null) {
      return null;
    }
    if (!pSearchedWspRef.startsWith("special:")) {
      return pCurrentWsp.hGetRepository().getWsp(pSearchedWspRef, false);
    } else {
      return null;
    }
  }

  /**
   * Row-level test bound to the sub-context made in match; fResultAttempted sets whether a
   * non-zero count (true) or a zero count (false) counts as a match.
   */
  public class SwitchWspSubRequestPredicate implements ISearchPredicate {

    protected boolean        fResultAttempted = false;
    protected ISearchContext fSubContext      = null;

    public SwitchWspSubRequestPredicate(ISearchContext pSubContext, boolean pResultAttempted) {
      fResultAttempted = pResultAttempted;
      fSubContext = pSubContext;
    }

    /**
     * Pushes the row so the sub-search can refer to it, and pops it in finally so the context's
     * row stack stays balanced even when the search throws.
     */
    @Override
    public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
      ((ISearchContext.ISearchContextInternal) fSubContext).pushCurrentRow(pEntry);
      try {
        int vCount = (Integer) fSubRequest.executeSearch(fSubContext).next().getColumnValue(0);
        // With fResultAttempted true, a count of 3 gives true and a count of 0 gives false; with
        // false the outcome is reversed.
        return (vCount > 0) == fResultAttempted;
      } catch (Exception e) {
        LogMgr.publishException(e);
        return false;
      } finally {
        ((ISearchContext.ISearchContextInternal) fSubContext).popCurrentRow();
      }
    }

    /**
     * Fixed hint of 10, whatever the sub-expression costs.
     */
    @Override
    public int getCostHint() {
      return 10;
    }

  }
}
