package eu.velvevo.xml.xalan.stree;

import org.apache.xerces.dom.AttrNSImpl;
import org.w3c.dom.NamedNodeMap;

/**
 * An attribute of the stree DOM (DocumentImpl), on xerces' AttrNSImpl: its name stays interned when
 * its prefix changes.
 */
public class AttrImpl extends AttrNSImpl {

  public AttrImpl(DocumentImpl pDoc, String pNamespaceURI, String pQName, String pLocalName) {
    super(pDoc, pNamespaceURI, pQName, pLocalName);
  }

  /**
   * @return The next attribute of the owner element, in document order, or null after the last one
   */
  public AttrImpl getNextAttr() {
    // Searches by identity, in the order of the map, which ElementImpl keeps as document order.
    NamedNodeMap vAtts = getOwnerElement().getAttributes();
    for (int i = 0; i < vAtts.getLength(); i++) {
      // Past the last index, item returns null, so the last attribute gets null here.
      if (vAtts.item(i) == this)
        return (AttrImpl) vAtts.item(i + 1);
    }
    return null;
  }

  @Override
  public void setPrefix(String pPrefix) {
    super.setPrefix(pPrefix);
    // Changing the prefix builds a new name string; interning it again keeps names comparable by
    // identity.
    name = name.intern();
  }
}
