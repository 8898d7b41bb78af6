package eu.velvevo.core.execframe.httpservlet;

import org.xml.sax.Attributes;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

/**
 * Reads the params of an HTTP exec frame: the "publicServicePath" attribute of its element.
 */
public class ExecFrameHttpServletLoader extends FragmentSaxHandlerBase {

  protected final ExecFrameHttpServlet fExecFrame;

  public ExecFrameHttpServletLoader(ExecFrameHttpServlet pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is handled; its children are refused (false).
    if (isRootElt()) {
      // A missing attribute gives null, which setPublicServicePath turns into an empty path.
      fExecFrame.setPublicServicePath(pAttributes.getValue("publicServicePath"));
      return true;
    }
    return false;
  }
}
