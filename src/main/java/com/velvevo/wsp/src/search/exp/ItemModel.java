/*
 * Search expression carrying a function that yields model names. A "models" attribute is turned
 * into a constant string list and nothing further is parsed. Without the attribute, the returned
 * SAX handler builds the function from a nested "models" element through newFunc. When neither is
 * present, fModels stays ConstantFunc.NULL.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemModel extends ExpBase {

  public static String ID = "ItemModel";

  protected ISearchFunction fModels = ConstantFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }
  
  public ISearchFunction getModels() {
    return fModels;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vModels = pAtts.getValue("models");
    if (vModels != null) {
      // ObjectConverter splits the attribute text into the list held by the constant.
      fModels = new ConstantFunc(ObjectConverter.getStringList(vModels));
      return null;
    } else {
      return new SaxHandlerExpBase() {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          // Only the "models" element is acted on, and any other child element is ignored.
          if (pLocalName == "models") {
            fModels = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }

}
