package eu.velvevo.xml.xalan.stree;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * The project's DOM document (stree), on xerces' CoreDocumentImpl: its elements and attributes are
 * ElementImpl and AttrImpl, with interned names and namespace URIs. A xerces DOMParser builds it
 * with the property http://apache.org/xml/properties/dom/document-class-name set to this class; the
 * parser gives the names and URIs interned and creates the nodes with the three-argument calls.
 */
public class DocumentImpl extends CoreDocumentImpl {

  /**
   * Every element becomes an ElementImpl; the parser's three-argument call lands here.
   */
  @Override
  public Element createElementNS(String pNamespaceURI, String pQName, String pLocalName) {
    return new ElementImpl(this, pNamespaceURI, pQName, pLocalName);
  }

  @Override
  public Attr createAttributeNS(String pNamespaceURI, String pQName) {
    // The local name is the text after the first colon, or the whole name when there is none:
    // "xlink:href" gives "href", interned like the parser's names.
    return createAttributeNS(pNamespaceURI, pQName, pQName.substring(pQName.indexOf(':') + 1).intern());
  }

  @Override
  public Attr createAttributeNS(String pNamespaceURI, String pQName, String pLocalName) {
    // The names and URI are kept as given; this call does not intern them.
    return new AttrImpl(this, pNamespaceURI, pQName, pLocalName);
  }
}
