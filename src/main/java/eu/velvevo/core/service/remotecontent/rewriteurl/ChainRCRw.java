/*
 * Composes URL rewriters into one; the chain is itself the list of its steps and is configured
 * from the child elements of its own XML element.
 */
package eu.velvevo.core.service.remotecontent.rewriteurl;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.remotecontent.IRewriteUrl;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ChainRCRw extends ArrayList<IRewriteUrl> implements IRewriteUrl {
  
  @Override
  public URL rewrite(URL pUrl) {
    URL vResult = pUrl;
    // Each step receives the previous step's output, so order matters; an empty chain returns the
    // input unchanged.
    for(IRewriteUrl vRw : this) {
      vResult = vRw.rewrite(vResult);
    }
    return vResult;
  }

  @Override
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, FragmentSaxHandlerBase pParentLoader) {
    // A child handler on the parent's XML reader turns each registered child element into a step.
    // The step is appended before its own init, so steps keep document order, and unregistered
    // names return false.
    new FragmentSaxHandlerBase(pParentLoader.getContext()) {
      
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        final Class<? extends IRewriteUrl> vRewriteUrl = IRewriteUrl.REGISTER.get(pLocalName);
        if (vRewriteUrl != null) {
          final IRewriteUrl vCh = vRewriteUrl.newInstance();
          ChainRCRw.this.add(vCh);
          vCh.initFromXml(pUri, pLocalName, pQName, pAttributes, this);
          return true;
        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentLoader.getXMLReader());
  }
}
