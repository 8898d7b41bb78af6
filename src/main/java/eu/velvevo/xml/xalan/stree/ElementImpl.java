package eu.velvevo.xml.xalan.stree;

import org.apache.xerces.dom.AttributeMap;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.dom.NamedNodeMapImpl;
import org.w3c.dom.NamedNodeMap;

/**
 * An element of the stree DOM (DocumentImpl), on xerces' ElementNSImpl: its attributes are kept in
 * document order (xerces keeps them sorted by name), and its name stays interned when its prefix
 * changes.
 */
public class ElementImpl extends ElementNSImpl {

  public ElementImpl(DocumentImpl pDoc, String pNamespaceURI, String pQName, String pLocalName) {
    super(pDoc, pNamespaceURI, pQName, pLocalName);
  }

  /**
   * A snapshot in document order; later changes to the map do not show in the array.
   */
  public AttrImpl[] buildAttsArray() {
    NamedNodeMap vAtts = getAttributes();
    AttrImpl[] vArray = new AttrImpl[vAtts.getLength()];
    for (int i = 0; i < vArray.length; i++) {
      // The cast holds while every attribute comes from DocumentImpl's factory methods.
      vArray[i] = (AttrImpl) vAtts.item(i);
    }
    return vArray;
  }

  /**
   * @return The first attribute, or null if there is none
   */
  public AttrImpl getFirstAttr() {
    // item(0) on an empty map gives null.
    return (AttrImpl) getAttributes().item(0);
  }

  @Override
  public void setPrefix(String pPrefix) {
    super.setPrefix(pPrefix);
    name = name.intern();
  }

  /**
   * Xerces calls this before the element's first read or change (the attributes of the parser
   * included): it makes the attribute map, in document order here.
   */
  @Override
  protected void setupDefaultAttributes() {
    // Replaces the map xerces would build, passing on its default attributes.
    attributes = new AttsInDocOrder(this, getDefaultAttributes());
  }

  /**
   * Xerces' attribute map finds a name by a binary search and inserts a new attribute at its sorted
   * place; this one searches from start to end and appends.
   */
  protected static class AttsInDocOrder extends AttributeMap {
    protected AttsInDocOrder(ElementImpl pOwner, NamedNodeMapImpl pDefaults) {
      super(pOwner, pDefaults);
    }

    @Override
    protected int findNamePoint(String pName, int pStart) {
      // Linear search by qualified name from pStart; its cost grows with the number of attributes,
      // unlike the binary search.
      for (int i = pStart; i < getLength(); i++) {
        if (item(i).getNodeName().equals(pName))
          return i;
      }
      // Absent is encoded as -1 - insertion point. With 3 attributes this gives -4, so a new
      // attribute goes at index 3, the end.
      return -1 - getLength();
    }
  }
}
