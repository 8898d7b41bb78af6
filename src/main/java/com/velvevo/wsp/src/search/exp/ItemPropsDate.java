/*
 * Parses like ItemPropsNumber, except that the value attribute is converted by OperatorNumbers
 * into a long-based function chosen by the operator rather than into a double constant.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemPropsDate extends ItemPropsNumber {

  public static String ID = "ItemPropsDate";
  
  @Override
  public String getIdExp() {
    return ID;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    setOperator(pAtts.getValue("op"));
    String vValue = pAtts.getValue("value");
    if (vValue != null) {
      // Depends on fOperator, so setOperator must run first; reversing the two steps would pass a
      // null operator.
      fValue = OperatorNumbers.getFuncLong(fOperator, vValue);
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler(this);
    } else {
      return new ValueSaxHandler();
    }
  }

}
