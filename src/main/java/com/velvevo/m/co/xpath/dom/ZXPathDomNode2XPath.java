package com.velvevo.m.co.xpath.dom;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Implémentation zz:domNode2XPath(). <br>
 * Retourne le path xpath en fonction d'un node entré.
 */
public class ZXPathDomNode2XPath extends ZXPath {

  protected Expression fArg = null;

  public ZXPathDomNode2XPath() {
    super();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArg = pArg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    Node vNode = fArg.execute(pCtx).nodeset().nextNode();
    if (vNode != null) {
      // The builder is taken from PoolBuffers and passed back through
      // getStringAndFreeStringBuilder, which supplies the returned string.
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      buildXPath(vNode, vSb);
      return new XString(PoolBuffers.getStringAndFreeStringBuilder(vSb));
    } else {
      return XString.EMPTYSTRING;
    }
  }

  // Construit le chemin xpath du node
  public static void buildXPath(Node pNode, StringBuilder pSb) {
    // A null node, such as the owner of an attribute not attached to an element, ends the path
    // with nothing appended.
    if (pNode == null)
      return;
    switch (pNode.getNodeType()) {
    case Node.DOCUMENT_NODE:
    case Node.DOCUMENT_FRAGMENT_NODE: {
      // fin de récursion
      break;
    }
    case Node.ATTRIBUTE_NODE: {
      // An attribute has no parent node: its path starts with its owner element's one.
      buildXPath(((Attr) pNode).getOwnerElement(), pSb);
      String vNs = pNode.getNamespaceURI();
      if (vNs != null && vNs.length() > 0) {
        // Only attributes with no namespace are handled, since the bare local name in "/@name"
        // selects only attributes with no namespace.
        throw new ScException("Building xpath for non default namespace attributes not implemented");
      }
      pSb.append("/@").append(pNode.getLocalName());
      break;
    }
    case Node.COMMENT_NODE: {
      buildXPath(pNode.getParentNode(), pSb);
      pSb.append("/comment()");
      // The comment()[n] index counts only earlier comment siblings: a comment preceded by an
      // element and one other comment gives "/comment()[2]".
      int vOffset = 1;
      Node vN = pNode.getPreviousSibling();
      while (vN != null) {
        if (vN.getNodeType() == Node.COMMENT_NODE) {
          vOffset++;
        }
        vN = vN.getPreviousSibling();
      }
      if (vOffset > 1) {
        pSb.append('[').append(vOffset).append(']');
      }
      break;
    }
    case Node.PROCESSING_INSTRUCTION_NODE: {
      buildXPath(pNode.getParentNode(), pSb);
      pSb.append("/processing-instruction()");
      // Processing instructions are counted the same way, among processing-instruction siblings
      // only, so their targets are not told apart.
      int vOffset = 1;
      Node vN = pNode.getPreviousSibling();
      while (vN != null) {
        if (vN.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
          vOffset++;
        }
        vN = vN.getPreviousSibling();
      }
      if (vOffset > 1) {
        pSb.append('[').append(vOffset).append(']');
      }
      break;
    }
    case Node.ELEMENT_NODE: {
      buildXPath(pNode.getParentNode(), pSb);
      pSb.append("/*");
      int vOffset = 1;
      Node vN = pNode.getPreviousSibling();
      while (vN != null) {
        if (vN.getNodeType() == Node.ELEMENT_NODE) {
          vOffset++;
        }
        vN = vN.getPreviousSibling();
      }
      if (vOffset > 1) {
        pSb.append('[').append(vOffset).append(']');
      }
      break;
    }
    // Preceding text or CDATA nodes adjacent to this one belong to the same text() step and are
    // skipped first. Each earlier run of them then counts once. For example, siblings [text,
    // element, cdata, this] give "/text()[2]".
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE: {
      buildXPath(pNode.getParentNode(), pSb);
      pSb.append("/text()");
      int vOffset = 1;
      Node vN = pNode.getPreviousSibling();
      // les nodes texte contigus comptent pour un seul text()
      while (vN != null && (vN.getNodeType() == Node.TEXT_NODE || vN.getNodeType() == Node.CDATA_SECTION_NODE)) {
        vN = vN.getPreviousSibling();
      }
      while (vN != null) {
        if (vN.getNodeType() == Node.TEXT_NODE || vN.getNodeType() == Node.CDATA_SECTION_NODE) {
          vOffset++;
          while (vN != null && (vN.getNodeType() == Node.TEXT_NODE || vN.getNodeType() == Node.CDATA_SECTION_NODE)) {
            vN = vN.getPreviousSibling();
          }
        } else {
          vN = vN.getPreviousSibling();
        }
      }
      if (vOffset > 1) {
        pSb.append('[').append(vOffset).append(']');
      }
      break;
    }
    // Any other node kind, such as an entity reference, appends nothing, not even its parent's
    // path.
    default: {
      // rien
    }
    }
  }

  public void serialize(StringBuilder pOut) {
    pOut.append("domNode2XPath(");
    fArg.serialize(pOut);
    pOut.append(")");
  }

}
