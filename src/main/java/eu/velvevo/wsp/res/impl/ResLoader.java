/*
 * Builds one Res from the root element of an XML fragment, giving it the owning ResMgr plus the
 * key, lang and version attributes. Nested elements are not read here. getLoadedObject returns
 * that Res once the root element has been handled.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IRes;

import org.xml.sax.Attributes;

public class ResLoader extends FragmentSaxHandlerBase implements IObjectLoader<IRes> {

  /**
   * Tag associé à une ressource.
   */
  public static final String TAG_RES         = "res";
  public static final String TAG_RES_ATT_KEY     = "key";
  public static final String TAG_RES_ATT_VERSION = "version";
  public static final String TAG_RES_ATT_LANG    = "lang";

  protected Res    fRes = null;
  protected ResMgr fResMgr;

  public ResLoader(ResMgr pResMgr){
    fResMgr = pResMgr;
  }

  @Override
  public IRes getLoadedObject() {
    return  fRes;
  }

  @Override
  protected boolean xStartElement(String pUri,String pLocalName,String pQName,Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vKey = pAttributes.getValue(TAG_RES_ATT_KEY);
      // A missing or empty key creates nothing, so getLoadedObject then returns null rather than
      // throwing.
      if (vKey != null && vKey.length() > 0) {
        fRes = new Res(fResMgr, vKey, pAttributes.getValue(TAG_RES_ATT_LANG),pAttributes.getValue(TAG_RES_ATT_VERSION));
      }
      return true;
    } else {
      return false;
    }
  }


}
