/*
 * Filters a node set so that one node remains per distinct string value of a key expression. Each
 * node of the first argument is pushed as the current node while the second argument is evaluated
 * against it. The resulting string keys a LinkedHashMap, whose values become the returned node
 * set. A first argument that is not a node set gives an empty result.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.NodeSet;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XNodeSet;
import eu.velvevo.xml.xpath.objects.XObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Implémentation zz:distinctStrExpr() : <br>
 * Retourne une liste de nodes où les nodes avec les mêmes valeurs pour une expression donnée sont filtrées
 */
public class ZXPathDistinctStrExpr extends ZXPath {

  protected Expression fArgList = null;
  protected Expression fArgKeyExpr = null;

  public ZXPathDistinctStrExpr() {
    super();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 2)
      throw new WrongNumberArgsException("2");
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgList = pArg;
    } else if (1 == pArgNum) {
      fArgKeyExpr = pArg;
    } else {
      throw new WrongNumberArgsException("2");
    }
  }

  @Override
  public XObject xExecute(XPathContext pXPathCtx) throws Exception {

    Map<String, Node> vValues = new LinkedHashMap<String, Node>();
    XObject vList = fArgList.execute(pXPathCtx);
    if (vList.getType() == XObject.CLASS_NODESET) {
      NodeIterator vIt = ((XNodeSet) vList).nodeset();
      Node vNode = vIt.nextNode();
      while (vNode != null) {
        pXPathCtx.pushCurrentNode(vNode);
        try {
          String vKey = fArgKeyExpr.execute(pXPathCtx).str();
          // A later node with the same key replaces the earlier one but keeps the key's first
          // position: keys a, b, a on n1, n2, n3 return n3, n2.
          vValues.put(vKey, vNode);
        } finally {
          // Popping in finally keeps the context's node stack balanced even when the key
          // expression throws.
          pXPathCtx.popCurrentNode();
        }
        vNode = vIt.nextNode();
      }
      vIt.detach();
    }

    NodeSet vResultNodeSet = new NodeSet();
    for (Node vVal : vValues.values()) {
      vResultNodeSet.addNode(vVal);
    }
    return new XNodeSet(vResultNodeSet);
  }

}
