/*
 * Builds a DOM document listing who is involved in a task item, grouped by responsibility code.
 * getFacet reads the task and life-cycle aspects of the item; the casts require the item to expose
 * both. It then creates a taskInvolvement root that carries the current life-cycle state. For each
 * involved user and each of that user's responsibility codes, it adds a user element under the
 * resp element for that code, which getOrCreateResp finds or creates.
 */
package eu.velvevo.facet.involvement;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.helpers.util.SrcNodeDom;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;
import eu.velvevo.xml.xalan.stree.DocumentImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FacetInvolvement extends Facet {
  
  public FacetInvolvement(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }
  
  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    ISrcTask vTask = (ISrcTask) pSrcItem.getAspect(ISrcTask.TYPE);
    String vLcState = ((ILifeCycleAspect) pSrcItem.getAspect(ILifeCycleAspect.TYPE)).getLcState();
    Collection<IInvolvedUser> vUsers = vTask.getInvolvedUsers();
    Document vDoc = new DocumentImpl();
    Element vRoot = (Element) vDoc.appendChild(vDoc.createElement("taskInvolvement"));
    // The attribute name currentLsState is what consumers of this document read, so it is kept as
    // written.
    vRoot.setAttribute("currentLsState", vLcState);
    for(IInvolvedUser vInvolvedUser : vUsers) {
      // A user with several codes appears under each one, and a user with no code adds nothing.
      // Example: A has r1 and r2 and B has r1, giving resp r1 with A and B, then resp r2 with A.
      for(String vCodeResp : vInvolvedUser.getUserResponsibilities()) {
        Element vResp = getOrCreateResp(vRoot, vCodeResp);
        Element vUser = (Element) vResp.appendChild(vDoc.createElement("user"));
        vUser.setAttribute("account", vInvolvedUser.getInvolvedAccount());
      }
    }
    return new SrcNodeDom(vDoc, "");
  }
  
  protected Element getOrCreateResp(Element pRoot, String pCodeResp) {
    // Linear scan of the root's children; the Element cast holds because this method is the only
    // place that appends children to the root.
    for(Element vChild = (Element) pRoot.getFirstChild(); vChild != null; vChild = (Element) vChild.getNextSibling()) {
      if(vChild.getAttribute("code").equals(pCodeResp)){
        return vChild;
      }
    }
    // Unknown codes are appended at the end, so resp elements follow the order in which each code
    // first appears.
    Element vResp = (Element) pRoot.appendChild(pRoot.getOwnerDocument().createElement("resp"));
    vResp.setAttribute("code", pCodeResp);
    return vResp;
  }
}
