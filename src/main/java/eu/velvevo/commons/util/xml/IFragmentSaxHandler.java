package eu.velvevo.commons.util.xml;

import org.xml.sax.XMLReader;

/**
 * A SAX handler that takes over a part of a document, then hands the reader back.
 */
public interface IFragmentSaxHandler {

  /**
   * Handles the children of the element that the reader is in, until that element ends.
   */
  public void initSaxHandlerForChildren(XMLReader pReader);
}
