/*
 * Filters XHTML trees: it drops comment containers, elements marked diffIgnore, and
 * whitespace-only text outside paragraphs, and accepts everything else. Class attributes are split
 * on runs of whitespace and matched token by token, so a class list such as "note diffIgnore"
 * counts but "diffIgnored" does not.
 */
package eu.velvevo.diff.tree;

import eu.velvevo.xml.utils.XMLChar;

import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class XhtmlSkipWhiteSpaces implements DiffTreeFactory.IFilterDomNode {

  public static final DiffTreeFactory.IFilterDomNode SINGLETON = new XhtmlSkipWhiteSpaces();

  protected static Pattern sBlankSeparator = Pattern.compile("\\s+"); //$NON-NLS-1$

  public String filterNode(Node pNode) {

    //Ignore the comments
    if ((pNode.getNodeType() == Node.ELEMENT_NODE) && (pNode.getLocalName().equals("div"))) { //$NON-NLS-1$
      Node vClassAttr = pNode.getAttributes().getNamedItem("class"); //$NON-NLS-1$
      if (vClassAttr != null) {
        // A class value with leading whitespace yields an empty first token, which matches neither
        // class name.
        String[] vClasses = sBlankSeparator.split(vClassAttr.getNodeValue());
        for (int i = 0; i < vClasses.length; i++) {
          if (vClasses[i].equals("commentContainer")) return DiffTreeFactory.IFilterDomNode.REJECT; //$NON-NLS-1$
        }
      }
    }

    //Ignore the nodes diffIgnore
    if (pNode.getNodeType() == Node.ELEMENT_NODE) {
      // Any element type is rejected here, and its whole subtree is dropped with it.
      Node vClassAttr = pNode.getAttributes().getNamedItem("class"); //$NON-NLS-1$
      if (vClassAttr != null) {
        String[] vClasses = sBlankSeparator.split(vClassAttr.getNodeValue());
        for (int i = 0; i < vClasses.length; i++) {
          if (vClasses[i].equals("diffIgnore")) return DiffTreeFactory.IFilterDomNode.REJECT; //$NON-NLS-1$
        }
      }
    }

    //skip white spaces
    if (pNode.getNodeType() == Node.TEXT_NODE) {
      String vText = pNode.getNodeValue();
      // Whitespace-only text is kept inside a p element at any depth, for example between two span
      // elements within a paragraph.
      if (XMLChar.isWhiteSpace(vText) && !hasParagraphAncestor(pNode)) {
        return DiffTreeFactory.IFilterDomNode.REJECT;
      }
    }

    return DiffTreeFactory.IFilterDomNode.ACCEPT;
  }

  protected boolean hasParagraphAncestor(Node pNode) {
    Node vParentNode = pNode.getParentNode();
    // The walk stops at the first non-element ancestor, for example the document node, or at the
    // top of a detached tree.
    while (vParentNode != null && vParentNode.getNodeType() == Node.ELEMENT_NODE) {
      if (vParentNode.getLocalName().equals("p")) return true;  //$NON-NLS-1$
      vParentNode = vParentNode.getParentNode();
    }

    return false;
  }

}
