package eu.velvevo.wsp.service.wspworking;

import org.xml.sax.Attributes;

import eu.velvevo.wsp.service.SvcWspBaseLoader;

/**
 * Loads a working service: attributes "code" and "wsExecFrame" (the code of the websocket exec
 * frame whose messages it handles); children &lt;repository code&gt; and &lt;liaise code&gt; (a
 * liaise service that its community joins).
 */
public class SvcWspWorkingLoader extends SvcWspBaseLoader {

  public static final String TAG_liaise = "liaise";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      SvcWspWorking vSvc = new SvcWspWorking();
      // fCurrentService takes what declareInUniverse returns, and the "liaise" branch below casts
      // it to SvcWspWorking.
      fCurrentService = vSvc.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      vSvc.setWsExecFrameCd(pAttributes.getValue("wsExecFrame"));
    } else if (pLocalName == TAG_liaise) {
      ((SvcWspWorking) fCurrentService).addSvcCommunity(pAttributes.getValue("code"));
    } else {
      // Other children, "repository" included, go to the base loader, which returns false for
      // unknown tags.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
}
