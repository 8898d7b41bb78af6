/*
 * Regroups a flat node set into wrapper elements. Argument 0 is the node list, argument 1 the
 * split expressions, argument 2 an optional tag for nodes before the first split, and argument 3
 * an optional resolve-mode name. Split expressions may be a Map from XPath string to tag
 * specifier, kept in the map's iteration order, an array of XPath strings, or a single string; the
 * last two use the "subLevel" tag. In firstMatchLevel mode one expression drives flat splitting.
 * In the other two modes wrappers nest by level. Every output node is a deep clone, with wrappers
 * created in each node's owner document.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.NodeSet;
import eu.velvevo.xml.xpath.XPath;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XNodeSet;
import eu.velvevo.xml.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class ZXPathSplitNodeSetXPath extends ZXPathGroupNodeSetXPath {
  /**
   * Tag used for every split expression given as an array element or a single string, since those
   * forms carry no tag of their own.
   */
  private static String DEFAULT_GROUP_NAME          = "subLevel";
  private static TagWithNsSpecifier DEFAULT_GROUP_TAGRESOLVER = new TagWithNsSpecifier(DEFAULT_GROUP_NAME);
  
  protected Expression           fSplitExps          = null;
  protected Expression           fBeforeSplitTag     = null;
  protected Expression           fResolveMode        = null;
  
  /**
   * Parsed from argument 3 with valueOf, so the string must equal a constant name exactly; any
   * other name makes Enum.valueOf throw IllegalArgumentException.
   */
  protected enum EResolveModes {
    firstMatchLevel, firstMatchLevelAndUppers, firstMatchLevelAndUppersStrict
  }

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum >= 2 && pArgNum <= 4) {
      return;
    }
    throw new WrongNumberArgsException("2, 3 or 4");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArgList = pArg;
    }
    else if (1 == pArgNum) {
      fSplitExps = pArg;
    }
    else if (2 == pArgNum) {
      fBeforeSplitTag = pArg;
    }
    else if (3 == pArgNum) {
      fResolveMode = pArg;
    }
    else {
      throw new WrongNumberArgsException("2, 3 or 4");
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    NodeSet vResultNodeSet = new NodeSet();
    XObject vList = fArgList.execute(pCtx);
    
    TagWithNsSpecifier vBeforeSplitTag = fBeforeSplitTag != null ? TagWithNsSpecifier.createIfNotEmpty(fBeforeSplitTag.execute(pCtx).str()) : null;
    XObject vLevelsExpsObj = fSplitExps.execute(pCtx);
    // Without a fourth argument the flat firstMatchLevel mode is used.
    EResolveModes vResolveMode = fResolveMode!= null ? EResolveModes.valueOf(fResolveMode.execute(pCtx).str()) : EResolveModes.firstMatchLevel;
    Map<XPath, TagWithNsSpecifier> vLevelsExpsMap;
    // A LinkedHashMap preserves the order in which expressions are compiled, which findFirstExp
    // and findFirstExpAfter receive.
    if (Map.class.isAssignableFrom(vLevelsExpsObj.object().getClass())) {
      Map<String, String> vLevelsExps = (Map<String, String>) vLevelsExpsObj.object();
      vLevelsExpsMap = new LinkedHashMap<XPath, ZXPathGroupNodeSetXPath.TagWithNsSpecifier>(vLevelsExps.size());
      for(Map.Entry<String, String> vEntry : vLevelsExps.entrySet()){
        vLevelsExpsMap.put(XPath.createXPath(vEntry.getKey().toString(), pCtx.getSAXLocator(), pCtx.getPrefixResolver(), 0), new TagWithNsSpecifier(vEntry.getValue()));
      }
    }
    else if (vLevelsExpsObj.object().getClass().isArray()) {
      Object[] vLevelsExps = (Object[]) vLevelsExpsObj.object();
      vLevelsExpsMap = new LinkedHashMap<XPath, ZXPathGroupNodeSetXPath.TagWithNsSpecifier>(vLevelsExps.length);
      for (int ii = 0; ii < vLevelsExps.length; ii++)
      {
        vLevelsExpsMap.put(XPath.createXPath(vLevelsExps[ii].toString(), pCtx.getSAXLocator(), pCtx.getPrefixResolver(), 0), DEFAULT_GROUP_TAGRESOLVER);
      }
    }
    else {
      // Any other value is taken as one XPath string.
      vLevelsExpsMap = new LinkedHashMap<XPath, ZXPathGroupNodeSetXPath.TagWithNsSpecifier>(1);
      vLevelsExpsMap.put(XPath.createXPath(vLevelsExpsObj.str(), pCtx.getSAXLocator(), pCtx.getPrefixResolver(), 0), DEFAULT_GROUP_TAGRESOLVER);
    }
    // A list that is not a node set is returned unchanged at the end.
    if (vList.getType() == XObject.CLASS_NODESET) {
      // Split only on root level.
      if (!(vResolveMode.equals(EResolveModes.firstMatchLevelAndUppers) ||vResolveMode.equals(EResolveModes.firstMatchLevelAndUppersStrict))) {
        Node vBeforeSplitNode = null;
        Node vCurrentSplitNode = null;
        XPath vSplitXpath = null;
        NodeIterator vIt = ((XNodeSet) vList).nodeset();
        for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
          pCtx.pushCurrentNode(vNode);
          // The expression is fixed once: the first node for which findFirstExp returns one sets
          // it for the rest of the list, and later nodes are tested against that expression only.
          if (vSplitXpath == null) {
            vSplitXpath = findFirstExp(vLevelsExpsMap, vNode, pCtx);
          }
          // Example with list a, b, c, b, c, and matchExp accepting each b: a goes to the
          // before-split wrapper or is copied as is, then each b opens a new subLevel wrapper that
          // also receives the following c.
          if ((vSplitXpath != null) && matchExp(vSplitXpath, vNode, pCtx)) {
            TagWithNsSpecifier vSplitXpathTagNsSpecifier = vLevelsExpsMap.get(vSplitXpath);
            Element vElt = vSplitXpathTagNsSpecifier.getNsTarget() != null 
                ? vNode.getOwnerDocument().createElementNS(vSplitXpathTagNsSpecifier.getNsTarget(), vSplitXpathTagNsSpecifier.getName()) 
                : vNode.getOwnerDocument().createElement(vSplitXpathTagNsSpecifier.getName());
            vResultNodeSet.addElement(vElt);
            vElt.appendChild(vNode.cloneNode(true));
            vCurrentSplitNode = vElt;
          }
          else if(vCurrentSplitNode != null){
            // Once any split has happened, every non-matching node lands in the latest wrapper, so
            // the before-split wrapper only gathers nodes preceding the first split.
            vCurrentSplitNode.appendChild(vNode.cloneNode(true));
          }
          else if(vBeforeSplitTag != null){
            // Created lazily, so at most one before-split wrapper exists and it keeps its place in
            // the result order.
            if(vBeforeSplitNode == null){
              vBeforeSplitNode = vBeforeSplitTag.getNsTarget() != null 
                  ? vNode.getOwnerDocument().createElementNS(vBeforeSplitTag.getNsTarget(), vBeforeSplitTag.getName()) 
                  : vNode.getOwnerDocument().createElement(vBeforeSplitTag.getName());
              vResultNodeSet.addElement(vBeforeSplitNode);
            }
            vBeforeSplitNode.appendChild(vNode.cloneNode(true));
          }
          else{
            vResultNodeSet.addElement(vNode.cloneNode(true));
          }
          pCtx.popCurrentNode();
        }
        vIt.detach();
        return new XNodeSet(vResultNodeSet);
      }
      else{
        //we need to search for the xpaths structure
        Node vBeforeSplitNode = null;
        // The two stacks always have equal depth: open wrapper elements and the expressions that
        // opened them, innermost on top.
        Stack<Node> vSplitNodesStack = new Stack<Node>();
        Stack<XPath> vSplitXpathsStack = new Stack<XPath>();
        // Records expressions in the order findFirstExpAfter returns them; indexOf gives a level,
        // lower index meaning outer, and repeats keep the first index.
        ArrayList<XPath> vCurrentXpathStruct = new ArrayList<XPath>();
        NodeIterator vIt = ((XNodeSet) vList).nodeset();
        for (Node vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) {
          pCtx.pushCurrentNode(vNode);
          XPath vCurrentSplitXPath = vSplitXpathsStack.isEmpty() ? null : vSplitXpathsStack.peek();
          // Searches from the innermost open level's expression, or from null when nothing is
          // open.
          XPath vNodeSplitXpath = findFirstExpAfter(vCurrentSplitXPath, vLevelsExpsMap, vNode, pCtx);
          // With no deeper expression, copies of the stacks are unwound from innermost outward
          // looking for an open level that matches the node; on a match the trimmed copies replace
          // the stacks, closing inner levels, and otherwise the originals are kept as they were.
          if(vNodeSplitXpath == null) {
            Stack<Node> vSplitNodesStackCandidate = (Stack<Node>)vSplitNodesStack.clone();
            Stack<XPath> vSplitXpathsStackCandidate = (Stack<XPath>)vSplitXpathsStack.clone();
            while((!vSplitXpathsStackCandidate.isEmpty())) {
              if (matchExp(vSplitXpathsStackCandidate.peek(), vNode, pCtx)) {
                vNodeSplitXpath = vSplitXpathsStackCandidate.peek();
                vSplitNodesStack = vSplitNodesStackCandidate;
                vSplitXpathsStack = vSplitXpathsStackCandidate;
                break;
              }
              vSplitXpathsStackCandidate.pop();
              vSplitNodesStackCandidate.pop();
            }
          }
          else{
            vCurrentXpathStruct.add(vNodeSplitXpath);
          }
                    
          //in strict mode check if the found node jump a level 
          if(vResolveMode.equals(EResolveModes.firstMatchLevelAndUppersStrict) && (vNodeSplitXpath != null) && (vCurrentSplitXPath != null)) {
            if (vCurrentXpathStruct.indexOf(vNodeSplitXpath) > vCurrentXpathStruct.indexOf(vCurrentSplitXPath) + 1)
              vNodeSplitXpath = null;
          }
          // With nothing open, vCurrentSplitXPath is null and its index is -1, so any found
          // expression opens a new wrapper, nested inside the innermost open one or added to the
          // result at top level.
          if((vNodeSplitXpath != null) && (vCurrentXpathStruct.indexOf(vNodeSplitXpath) > vCurrentXpathStruct.indexOf(vCurrentSplitXPath))){
            TagWithNsSpecifier vSplitXpathTagNsSpecifier = vLevelsExpsMap.get(vNodeSplitXpath);
            Element vElt = vSplitXpathTagNsSpecifier.getNsTarget() != null
                            ? vNode.getOwnerDocument().createElementNS(vSplitXpathTagNsSpecifier.getNsTarget(), vSplitXpathTagNsSpecifier.getName())
                            : vNode.getOwnerDocument().createElement(vSplitXpathTagNsSpecifier.getName());
            vElt.appendChild(vNode.cloneNode(true));
            if(vSplitNodesStack.isEmpty()){
              vResultNodeSet.addElement(vElt);
            }
            else{
              vSplitNodesStack.peek().appendChild(vElt);
            }
            vSplitNodesStack.push(vElt);
            vSplitXpathsStack.push(vNodeSplitXpath);
          }
          else if(vNodeSplitXpath != null){
            TagWithNsSpecifier vSplitXpathTagNsSpecifier = vLevelsExpsMap.get(vNodeSplitXpath);
            Element vElt = vSplitXpathTagNsSpecifier.getNsTarget() != null
                            ? vNode.getOwnerDocument().createElementNS(vSplitXpathTagNsSpecifier.getNsTarget(), vSplitXpathTagNsSpecifier.getName())
                            : vNode.getOwnerDocument().createElement(vSplitXpathTagNsSpecifier.getName());
            vElt.appendChild(vNode.cloneNode(true));
            vSplitNodesStack.pop();
            if(vSplitNodesStack.isEmpty()){
              vResultNodeSet.addElement(vElt);
            }
            else{
              vSplitNodesStack.peek().appendChild(vElt);
            }
            vSplitNodesStack.push(vElt);
          }
          else if((!vSplitNodesStack.isEmpty()) && (vSplitNodesStack.peek() != null)){
            vSplitNodesStack.peek().appendChild(vNode.cloneNode(true));
          }
          else if(vBeforeSplitTag != null){
            if(vBeforeSplitNode == null){
              vBeforeSplitNode = vBeforeSplitTag.getNsTarget() != null 
                  ? vNode.getOwnerDocument().createElementNS(vBeforeSplitTag.getNsTarget(), vBeforeSplitTag.getName()) 
                  : vNode.getOwnerDocument().createElement(vBeforeSplitTag.getName());
              vResultNodeSet.addElement(vBeforeSplitNode);
            }
            vBeforeSplitNode.appendChild(vNode.cloneNode(true));
          }
          else{
            vResultNodeSet.addElement(vNode.cloneNode(true));
          }
          pCtx.popCurrentNode();
        }
        vIt.detach();
        return new XNodeSet(vResultNodeSet);
      }

    }
    return vList;
  }
}
