/*
 * Regular-expression test on a named, possibly multi-valued property. A "regexp" attribute is
 * compiled at parse time into a constant Pattern; otherwise the RegexpSaxHandler builds the
 * function from a nested "regexp" element. A PropNameSaxHandler is returned only when the pattern
 * is given but the property name is not.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpPropNameBase;
import com.velvevo.src.search.helpers.base.ExpPropNameMultiValBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ItemPropsRegexp extends ExpPropNameMultiValBase {

  public static String ID = "ItemPropsRegexp";
  protected ISearchFunction fRegexp = ConstantFunc.NULL;
  
  @Override
  public String getIdExp() {
    return ID;
  }
  
  public ISearchFunction getRegexp() {
    return fRegexp;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    boolean vPropNameOk = initPropName(pAtts);
    initMultiValued(pAtts);
    String vRegexp = pAtts.getValue("regexp");
    if (vRegexp != null) {
      // Pattern.compile throws PatternSyntaxException on an invalid pattern, so a bad pattern
      // fails while the XML is read rather than during the search.
      fRegexp = new ConstantFunc(Pattern.compile(vRegexp) );
      return vPropNameOk ? null : new ExpPropNameBase.PropNameSaxHandler(this);
    } else {
      return new RegexpSaxHandler();
    }
  }
  
  /**
   * Catches the "regexp" element and then defers to the superclass, so property name elements are
   * handled as well.
   */
  public class RegexpSaxHandler extends ExpPropNameBase.PropNameSaxHandler {
    public RegexpSaxHandler() {
      super(ItemPropsRegexp.this);
    }
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "regexp") {
        fRegexp = newFunc(pAttributes);
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
}
