/*
 * Gathers field values from a source node the same way as srcFields but returns them as a DOM
 * fragment built by a XonSerializer. A new DocumentImpl supplies an empty fragment, and a
 * StreeDOMBuilder over it receives the serializer's output. Each collected value is passed to val
 * in the collector's key order. The fragment is returned as a node set. A null source node yields
 * XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.xml.xalan.stree.DocumentImpl;
import eu.velvevo.xml.xalan.stree.StreeDOMBuilder;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XNodeSet;
import eu.velvevo.xml.xpath.objects.XObject;

import org.w3c.dom.DocumentFragment;

public class ZXPathSrcFieldsXon extends ZXPath {
  protected Expression    fArgSrcNode    = null;
  protected Expression    fArgFieldCodes = null;
  
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if(pArgNum != 2) throw new WrongNumberArgsException("2");
  }
  
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if(0 == pArgNum) fArgSrcNode = pArg;
    else if(1 == pArgNum) fArgFieldCodes = pArg;
    else throw new WrongNumberArgsException("2");
  }
  
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception  {
    XObject vObj = fArgSrcNode.execute(pCtx);
    ISrcNode vSrcNode = (ISrcNode) vObj.object();
    if(vSrcNode == null) return XOBJECT_NULL;
    String vFieldCodes = wGetAsString(pCtx, fArgFieldCodes.execute(pCtx));
    
    IDatasCollector vFieldsCollector = FieldsCollectorBuilder.newFieldsCollector(vFieldCodes);
    SrcFeatureFields.fillFields(vSrcNode, vFieldsCollector);

    // A fresh document per call means the result belongs to no input document.
    DocumentFragment vResult = new DocumentImpl().createDocumentFragment();
    // The builder is given the fragment and its owner document, so the serializer's output is
    // built inside that fragment.
    IJsonSerializer vSer = new XonSerializer(new StreeDOMBuilder(vResult.getOwnerDocument(), vResult));
    vFieldsCollector.startIterate();
    // Only values are written, never their keys, and null values are passed on too, unlike
    // srcFields, which drops them.
    for(String vDataKey = vFieldsCollector.nextDataKey();vDataKey != null; vDataKey = vFieldsCollector.nextDataKey()) {
      Object vVal = vFieldsCollector.getData(vDataKey);
      vSer.val(vVal);
    }
    return new XNodeSet(vResult);
  }
  
  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append("srcFieldsXon(");
    fArgSrcNode.serialize(pOut);
    pOut.append(",");
    fArgFieldCodes.serialize(pOut);
    pOut.append(")");
  }
}
