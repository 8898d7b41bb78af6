/*
 * Builds an AuthWsTempToken from an XML configuration fragment during SAX parsing. The root
 * element creates the connector and passes its tokenSvcCode attribute as the token service code. A
 * nested subAuthConnector element names a loader class in its type attribute. That class is
 * instantiated by reflection and given the same execframe, context and XML reader, and its loaded
 * object becomes the sub connector, which is tried before the token.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;

import org.xml.sax.Attributes;

public class AuthWsTempTokenLoader extends ExecFrameSubLoaderBase<IAuthConnectorWebSocket> {

  protected AuthWsTempToken fAuth;

  @Override
  public IAuthConnectorWebSocket getLoadedObject() {
    return fAuth;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fAuth = new AuthWsTempToken();
      fAuth.setTokenSvcCd(pAttributes.getValue("tokenSvcCode"));
    } else if (pLocalName == "subAuthConnector") {
      String vType = pAttributes.getValue("type");
      // The type attribute must be the fully qualified name of a loader class with a public
      // no-argument constructor; otherwise Class.forName or newInstance throws out of this method.
      Class<ExecFrameSubLoaderBase<IAuthConnectorWebSocket>> vClass = (Class<ExecFrameSubLoaderBase<IAuthConnectorWebSocket>>) Class.forName(vType);
      ExecFrameSubLoaderBase<IAuthConnectorWebSocket> vSaxHandler = vClass.newInstance();
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fAuth.setSubAuthConnector(vSaxHandler.getLoadedObject());
    } else {
      return false;
    }
    return true;
  }
}
