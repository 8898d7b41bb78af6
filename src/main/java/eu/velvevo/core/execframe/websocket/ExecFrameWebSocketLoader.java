package eu.velvevo.core.execframe.websocket;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;

/**
 * Reads the params of a websocket exec frame: the attributes "servletMapping" (the endpoint path,
 * ex "/ws"), "publicRootUrl" and "publicServicePath" of its element; children &lt;origin
 * value="..."/&gt; (an accepted origin, case ignored) and &lt;origins pattern="..."/&gt; (a regex
 * that accepted origins match whole); a child &lt;authConnector type="..."/&gt; whose type is the
 * class of its loader (an ExecFrameSubLoaderBase).
 */
public class ExecFrameWebSocketLoader extends FragmentSaxHandlerBase {

  protected final ExecFrameWebSocket fExecFrame;

  public ExecFrameWebSocketLoader(ExecFrameWebSocket pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // Missing attributes pass null to the setters.
      fExecFrame.setServletMapping(pAttributes.getValue("servletMapping"));
      fExecFrame.setPublicRootUrl(pAttributes.getValue("publicRootUrl"));
      fExecFrame.setPublicServicePath(pAttributes.getValue("publicServicePath"));
    } else if (pLocalName == "origin") {
      fExecFrame.addOrigin(pAttributes.getValue("value"));
    } else if (pLocalName == "origins") {
      // A missing or invalid pattern throws here, so the frame fails while loading.
      fExecFrame.addOrigins(Pattern.compile(pAttributes.getValue("pattern")));
    } else if (pLocalName == "authConnector") {
      // The type names the loader class, not the connector. The cast to ExecFrameSubLoaderBase is
      // checked here, but its type argument is only checked when the object reaches
      // setAuthConnector.
      ExecFrameSubLoaderBase<IAuthConnectorWebSocket> vLoader = (ExecFrameSubLoaderBase<IAuthConnectorWebSocket>) Class.forName(pAttributes.getValue("type")).getConstructor().newInstance();
      // Frame and context are given before the loader takes over the element, so it can use them
      // while parsing.
      vLoader.setExecFrame(fExecFrame);
      vLoader.setContext(fContext);
      vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      // Read straight after the handover, so the loader must build the connector from its root
      // element.
      fExecFrame.setAuthConnector(vLoader.getLoadedObject());
    } else {
      return false;
    }
    return true;
  }
}
