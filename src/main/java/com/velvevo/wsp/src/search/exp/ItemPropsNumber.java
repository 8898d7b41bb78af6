/*
 * Numeric comparison on a named, possibly multi-valued property, defined by an operator and a
 * value function. initFromXml reads the property name, the multi-valued flag, and the "op"
 * attribute, which setOperator normalizes through OperatorNumbers and rejects with ScException
 * when unknown. A "value" attribute becomes a double constant. If the value is given but the
 * property name is not, a PropNameSaxHandler is returned to find the name. If the value is absent,
 * a ValueSaxHandler is returned, which reads a nested "value" element and also the property name
 * through its superclass.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;
import com.velvevo.src.search.helpers.util.OperatorNumbers;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemPropsNumber extends ExpPropNameMultiValBase {

  public static String ID = "ItemPropsNumber";

  /**
   * Null until setOperator succeeds, and never null after that.
   */
  protected String fOperator;
  protected ISearchFunction fValue = ConstantFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }

  public String getOperator() {
    return fOperator;
  }
  public ISearchFunction getValue() {
    return fValue;
  }

  public void setOperator(String pOperator) {
    fOperator = OperatorNumbers.getOperator(pOperator);
    if (fOperator == null) throw new ScException("Syntax error in "+getIdExp()+" operator "+pOperator+" unknown.");
  }
  public void setValue(ISearchFunction pValue) {
    fValue = pValue;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    setOperator(pAtts.getValue("op"));
    String vValue = pAtts.getValue("value");
    if (vValue != null) {
      fValue = new ConstantFunc(ObjectConverter.getDouble(vValue));
      // Null means everything came from attributes; otherwise the handler finds the property name
      // in child elements.
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler(this);
    } else {
      return new ValueSaxHandler();
    }
  }

  /**
   * Catches the "value" element and then always hands on to the superclass, so property name
   * elements are still parsed by the same handler.
   */
  public class ValueSaxHandler extends ExpPropNameBase.PropNameSaxHandler {
    public ValueSaxHandler() {
      super(ItemPropsNumber.this);
    }
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "value") {
        fValue = newFunc(pAttributes);
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
}
