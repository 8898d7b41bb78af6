package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Base of the SAX handlers that read a fragment of a document: an element with its children
 * (initSaxHandlerForElement), or the children of the current element (initSaxHandlerForChildren).
 * At the end of the fragment the reader goes back to the previous handler, which also gets the end
 * of the element. Elements are handed to xStartElement and xEndElement.
 */
public abstract class FragmentSaxHandlerBase extends DefaultHandler implements IFragmentSaxHandler {

  protected XMLReader fXMLReader;

  protected IAdaptable fContext;

  /** The handler to give the reader back to, null for a whole document. */
  protected ContentHandler fParentHandler;

  /** Depth of the current element in the fragment, 1 for the root of an element fragment. */
  protected int fDepth;

  /**
   * True in children mode: the end of the element that was current arrives at depth 0.
   */
  protected boolean fForChildren;

  public FragmentSaxHandlerBase() {
  }

  public FragmentSaxHandlerBase(IAdaptable pContext) {
    fContext = pContext;
  }

  public IAdaptable getContext() {
    return fContext;
  }

  public void setContext(IAdaptable pContext) {
    fContext = pContext;
  }

  public XMLReader getXMLReader() {
    return fXMLReader;
  }

  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    xTakeReader(pReader, false);
    // The element already started is counted here, so it gets depth 1 and goes through
    // xStartElement.
    startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    xTakeReader(pReader, true);
  }

  /**
   * Reads a whole document with this handler.
   */
  public void initSaxHandlerForDocument(XMLReader pReader) {
    // No parent: the end of the root never hands the reader back.
    fXMLReader = pReader;
    fParentHandler = null;
    fDepth = 0;
    fForChildren = false;
    pReader.setContentHandler(this);
  }

  /**
   * True while the root element of an element fragment starts.
   */
  public boolean isRootElt() {
    return !fForChildren && fDepth == 1;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // Raised before xStartElement, so a subclass sees the depth of the element it handles, 1 for
    // the root (isRootElt).
    fDepth++;
    try {
      xStartElement(pUri, pLocalName, pQName, pAttributes);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    // Only in children mode: the enclosing element ends. It is not handed to xEndElement; the
    // parent handler gets it.
    if (fDepth == 0) {
      // End of the element whose children this handler read.
      xGiveBackReader().endElement(pUri, pLocalName, pQName);
      return;
    }
    try {
      xEndElement(pUri, pLocalName, pQName);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
    // Lowered after xEndElement, so the subclass sees the same depth as at the start of that
    // element.
    fDepth--;
    // Element mode: the parent had started the root, so it also gets its end. Children mode went
    // through the branch above; a document has no parent.
    if (fDepth == 0 && !fForChildren && fParentHandler != null) {
      xGiveBackReader().endElement(pUri, pLocalName, pQName);
    }
  }

  /**
   * @return true when the element is known to this handler.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // By default no element is known.
    return false;
  }

  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  }

  protected void xTakeReader(XMLReader pReader, boolean pForChildren) {
    fXMLReader = pReader;
    // The handler current on the reader is the one given the reader back at the end.
    fParentHandler = pReader.getContentHandler();
    fDepth = 0;
    fForChildren = pForChildren;
    pReader.setContentHandler(this);
  }

  protected ContentHandler xGiveBackReader() {
    ContentHandler vParent = fParentHandler;
    // Set back first, so events after this end go to the parent; clearing the field keeps a second
    // give-back from reaching the parent again.
    fXMLReader.setContentHandler(vParent);
    fParentHandler = null;
    return vParent;
  }
}
