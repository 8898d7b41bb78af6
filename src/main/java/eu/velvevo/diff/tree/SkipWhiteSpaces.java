/*
 * Drops whitespace-only text nodes unless the nearest ancestor element with a non-empty xml:space
 * attribute sets it to preserve. Every other node is accepted.
 */
package eu.velvevo.diff.tree;

import eu.velvevo.xml.utils.XMLChar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SkipWhiteSpaces implements DiffTreeFactory.IFilterDomNode {

  public static final DiffTreeFactory.IFilterDomNode SINGLETON = new SkipWhiteSpaces();

  public String filterNode(Node pNode) {
    if (pNode.getNodeType() != Node.TEXT_NODE) return DiffTreeFactory.IFilterDomNode.ACCEPT;

    String vText = pNode.getNodeValue();
    if (XMLChar.isWhiteSpace(vText) && !isSpacePreserve(pNode)) {
      return DiffTreeFactory.IFilterDomNode.REJECT;
    }
    return DiffTreeFactory.IFilterDomNode.ACCEPT;
  }

  protected boolean isSpacePreserve(Node pNode) {
    // The closest declaration wins. With xml:space="default" on the parent and "preserve" on the
    // grandparent, the text is dropped.
    for (Node vParent = pNode.getParentNode(); vParent != null && vParent.getNodeType() == Node.ELEMENT_NODE; vParent = vParent.getParentNode()) {
      String vSpaceHint = ((Element) vParent).getAttribute("xml:space"); //$NON-NLS-1$
      // DOM returns an empty string for a missing attribute: keep looking at the ancestors
      if (vSpaceHint != null && vSpaceHint.length() > 0) return vSpaceHint.equals("preserve"); //$NON-NLS-1$
    }
    return false;
  }

}
