/*
 * Builds a diff tree from a DOM tree, either as base nodes or as compared nodes, by walking the
 * DOM recursively. A filter decides for each DOM node whether it is kept, dropped together with
 * its whole subtree, or kept with a replacement value. With no filter every node is kept. Element
 * and document nodes get an array of their kept children, each created with its parent and its
 * position among the kept siblings. A shared instance is reached through get().
 */
package eu.velvevo.diff.tree;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.impl.DiffNode;

import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DiffTreeFactory {

  public interface IFilterDomNode {

    /**
     * Filter results are compared by identity, which is why ACCEPT and REJECT are distinct String
     * objects. A filter that returns an equal but different "Accept" string has that string used
     * as the replacement value.
     */
    static final String ACCEPT = new String("Accept"); //$NON-NLS-1$
    static final String REJECT = new String("Reject"); //$NON-NLS-1$

    /**
     * Filtre un noeud DOM.
     * 
     * @param pNode le noeud à filtrer.
     * @return soit ACCEPT soit REJECT soit une chaine, si cette chaine est retournée elle remplace la valeur du noeud filtré.
     */
    String filterNode(Node pNode);
  }

  protected static final DiffTreeFactory SINGLETON = new DiffTreeFactory();

  public static DiffTreeFactory get() {
    return SINGLETON;
  }

  public IDiffBNode buildBNodeFromDom(Node pNode, IFilterDomNode pFilter, IDiffContext pContext) {
    // This is the top-level build, with no parent and offset -1. The context must implement
    // IDiffContextInternal, and the result is null when the filter rejects the root node.
    return (IDiffBNode) buildFromDom(null, -1, pNode, pFilter, (IDiffContext.IDiffContextInternal) pContext, true);
  }

  public IDiffCNode buildCNodeFromDom(Node pNode, IFilterDomNode pFilter, IDiffContext pContext) {
    return (IDiffCNode) buildFromDom(null, -1, pNode, pFilter, (IDiffContext.IDiffContextInternal) pContext, false);
  }

  protected IDiffNode buildFromDom(IDiffNode pParent, int pOffsetInParent, Node pNode, IFilterDomNode pFilter, IDiffContext.IDiffContextInternal pContext, boolean pAsBase) {
    String vFilterResult = pFilter != null ? pFilter.filterNode(pNode) : IFilterDomNode.ACCEPT;
    // A rejected node yields null, and none of its descendants are visited.
    if (vFilterResult == IFilterDomNode.REJECT) return null;

    DiffNode vNewNode = new DiffNode(pParent, pOffsetInParent, pAsBase);
    switch (pNode.getNodeType()) {
    case Node.ELEMENT_NODE:
      vNewNode.initAsElement((Element) pNode, pFilter);
      break;
    case Node.ATTRIBUTE_NODE:
      // For attribute, text, PI and comment nodes, a filter result other than ACCEPT replaces the
      // DOM value. Elements and documents ignore it.
      vNewNode.initAsAttribute((Attr) pNode, vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
      break;
    case Node.TEXT_NODE:
      vNewNode.initAsText(vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      vNewNode.initAsPI(pNode.getNodeName(), vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
      break;
    case Node.COMMENT_NODE:
      vNewNode.initAsComment(vFilterResult == IFilterDomNode.ACCEPT ? pNode.getNodeValue() : vFilterResult);
      break;
    case Node.DOCUMENT_NODE:
      vNewNode.initAsDocument();
      break;
    case Node.DOCUMENT_FRAGMENT_NODE:
      throw new ScException("DiffTree Fragment not implemented."); //$NON-NLS-1$
    default:
      throw LogMgr.newException("Unknown node type : " + pNode.getNodeType()); //$NON-NLS-1$
    }
    if (vNewNode.getType() == IDiffNode.TYPE_ELEMENT || vNewNode.getType() == IDiffNode.TYPE_DOCUMENT) {
      IDiffNode[] vChildren = null;
      int vLenCh = pNode.getChildNodes().getLength();
      if (vLenCh > 0) {
        // The buffer is sized for every DOM child and typed by mode. Offsets given to children
        // count only kept siblings, so with DOM children A, rejected B and C, C gets offset 1.
        IDiffNode[] vBuff = pAsBase ? new IDiffBNode[vLenCh] : new IDiffCNode[vLenCh];
        int vCountChild = 0;
        for (Node vChNode = pNode.getFirstChild(); vChNode != null; vChNode = vChNode.getNextSibling()) {
          IDiffNode vDNode = buildFromDom(vNewNode, vCountChild, vChNode, pFilter, pContext, pAsBase);
          if (vDNode != null) {
            vBuff[vCountChild++] = vDNode;
          }
        }
        if (vCountChild > 0) {
          // The buffer is reused when nothing was dropped. Otherwise it is trimmed, so 3 DOM
          // children with 1 rejected give a copy of length 2.
          vChildren = vCountChild == vLenCh ? vBuff : Arrays.copyOf(vBuff, vCountChild);
        }
      }
      // A node without kept children gets the shared empty array for its mode rather than null.
      if (vChildren == null) vChildren = pAsBase ? DiffNode.EMPTYARRAY_BNODES : DiffNode.EMPTYARRAY_CNODES;
      vNewNode.setChildren(vChildren);
    }
    return vNewNode;
  }

}
