/*
 * Search expression holding a pattern function for an item signature. The pattern comes from the
 * setter, from a "regexpSgn" attribute compiled into a constant Pattern, or, when that attribute
 * is absent, from a nested "regexpSgn" element read by the returned SAX handler. It stays
 * ConstantFunc.NULL when none of these is used.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class ItemSgnRegexp extends ExpBase {

  public static String ID = "ItemSgnRegexp";
  protected ISearchFunction fRegexpSgn = ConstantFunc.NULL;
  
  @Override
  public String getIdExp() {
    return ID;
  } 
  
  public ISearchFunction getRegexpSgn() {
    return fRegexpSgn;
  }
  
  /**
   * Compiles right away, so an invalid pattern throws PatternSyntaxException here; returns this so
   * calls can be chained.
   */
  public ItemSgnRegexp setRegexpSgn(String pRegexpSgn) {
    fRegexpSgn = new ConstantFunc(Pattern.compile(pRegexpSgn) );
    return this;
  }
  
  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vRegexpSgn = pAtts.getValue("regexpSgn");
    if (vRegexpSgn != null) {
      fRegexpSgn = new ConstantFunc(Pattern.compile(vRegexpSgn) );
      return null;
    } else {
      return new SaxHandlerExpBase() {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          // Only the "regexpSgn" element sets the function, and other elements are passed over.
          if (pLocalName == "regexpSgn") {
            fRegexpSgn = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  } 

  
}
