/*
 * Search expression holding a function that yields source-type flags. The constants are distinct
 * powers of two, so they can be combined with OR; for example, srcTypes="12" sets
 * SRCTYPE_ITEMFOLDER (4) and SRCTYPE_ITEMFILE (8). The flags come from a decimal "srcTypes"
 * attribute or, when it is absent, from a nested "srcTypes" element read by the returned SAX
 * handler.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExpBase;
import com.velvevo.src.search.helpers.base.SaxHandlerExpBase;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public class ItemSrcType extends ExpBase {

  public static final int SRCTYPE_WSP = 1;
  public static final int SRCTYPE_SPACE = 2;
  public static final int SRCTYPE_ITEMFOLDER = 4;
  public static final int SRCTYPE_ITEMFILE = 8;
  public static final int SRCTYPE_RESFOLDER = 16;
  public static final int SRCTYPE_RESFILE = 32;

  public static String ID = "ItemSrcType";

  /**
   * Defaults to the constant zero, meaning no flag is set when neither the attribute nor the
   * element gives one.
   */
  protected ISearchFunction fSrcTypes = ConstantFunc.ZEROINT;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getSrcTypes() {
    return fSrcTypes;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vTypes = pAtts.getValue("srcTypes");
    if (vTypes != null) {
      // Integer.parseInt accepts only a decimal integer and throws NumberFormatException
      // otherwise, for example on "4|8" or on a blank value.
      fSrcTypes = new ConstantFunc(Integer.parseInt(vTypes));
      return null;
    } else {
      return new SaxHandlerExpBase() {
        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if (pLocalName == "srcTypes") {
            fSrcTypes = newFunc(pAttributes);
          }
          return false;
        }
      };
    }
  }

}
