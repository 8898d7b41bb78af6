package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * A SAX handler that builds an object from an element of a document.
 */
public interface IObjectLoader<T> {

  /**
   * @return the object built, or null; it is built when the root element starts.
   */
  public T getLoadedObject();

  public void setContext(IAdaptable pContext);

  /**
   * The arguments are those of the root element's start event, already read by the calling
   * handler.
   */
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException;
}
