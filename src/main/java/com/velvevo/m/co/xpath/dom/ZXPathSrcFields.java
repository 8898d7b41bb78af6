/*
 * Reads field values from a source node. The first argument must evaluate to an object castable to
 * ISrcNode, and the second is turned into a field-codes string through wGetAsString.
 * FieldsCollectorBuilder builds a collector from those codes, SrcFeatureFields.fillFields fills it
 * from the node, and the collected data is returned either as one bare value or as a map.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.xml.xpath.Expression;
import eu.velvevo.xml.xpath.XPathContext;
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException;
import eu.velvevo.xml.xpath.objects.XObject;

import java.util.HashMap;
import java.util.Map;

public class ZXPathSrcFields extends ZXPath {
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
    // A non-null object that is not an ISrcNode makes this cast throw ClassCastException; a null
    // object yields XOBJECT_NULL below.
    ISrcNode vSrcNode = (ISrcNode) vObj.object();
    if(vSrcNode == null) return XOBJECT_NULL;
    String vFieldCodes = wGetAsString(pCtx, fArgFieldCodes.execute(pCtx));
    
    IDatasCollector vFieldsCollector = FieldsCollectorBuilder.newFieldsCollector(vFieldCodes);
    SrcFeatureFields.fillFields(vSrcNode, vFieldsCollector);
    
    // With one collected key the bare value is returned through XObject.create rather than a
    // one-entry map, so the result type depends on how many fields were collected.
    if(vFieldsCollector.countAllDataKeys() <= 1){
      vFieldsCollector.startIterate();
      Object vData =  vFieldsCollector.getData(vFieldsCollector.nextDataKey());
      return XObject.create(vData);
    }
    else{
      vFieldsCollector.startIterate();
      // A HashMap does not keep the collector's key order.
      Map<String, Object> vMap = new HashMap<String, Object>();
      for(String vDataKey = vFieldsCollector.nextDataKey();vDataKey != null; vDataKey = vFieldsCollector.nextDataKey()) {
        Object vResult = vFieldsCollector.getData(vDataKey);
        // Null values are left out, so a field with a null value and a field that is absent look
        // the same to the caller.
        if(vResult != null)
          vMap.put(vDataKey, vResult);
      }
      return new XObject(vMap);
    }
  }
  
  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append("srcFields(");
    fArgSrcNode.serialize(pOut);
    pOut.append(",");
    fArgFieldCodes.serialize(pOut);
    pOut.append(")");
  }
}
