package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.xml.serializer.IDOMSerializer;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.utils.XMLChar;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.apache.xml.serialize.IndentPrinter;
import org.apache.xml.serialize.Printer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM as XML, in place of xerces' org.apache.xml.serialize.XMLSerializer (whose element
 * states are private): DOM nodes only, through xerces' Printer, or its IndentPrinter when the format
 * indents. Namespace declarations are written as the DOM holds them.
 */
@SuppressWarnings("deprecation")
public class XMLSerializer implements IDOMSerializer {

  /**
   * Shared by every user: UTF-8 with no indenting. A setPreserveSpace on it affects all of them.
   */
  public static final OutputFormat XML_OUTPUT = new OutputFormat("xml", null, false);

  protected OutputFormat _format;
  protected Printer _printer;
  protected boolean _indenting;
  /**
   * The XML declaration is written.
   */
  protected boolean _started;
  /**
   * The document's state, then one per open element.
   */
  protected ArrayList<ElementState> fElementStates = new ArrayList<>();

  /**
   * Without an output (there is no way to give one): it cannot serialize.
   */
  public XMLSerializer(OutputFormat pFormat) {
    _format = pFormat;
    _indenting = pFormat.getIndent() > 0;
    // The document state stays at the bottom of the stack, so getElementState never fails and a
    // size of 1 means document level.
    fElementStates.add(new ElementState());
    getElementState().preserveSpace = pFormat.getPreserveSpace();
  }

  public XMLSerializer(OutputStream pOutput, OutputFormat pFormat) {
    // Charset.forName throws for an unknown encoding name.
    this(new OutputStreamWriter(pOutput, Charset.forName(pFormat.getEncoding())), pFormat);
  }

  public XMLSerializer(Writer pWriter, OutputFormat pFormat) {
    this(pFormat);
    // Long lines are not wrapped (line width 0).
    org.apache.xml.serialize.OutputFormat vFormat = new org.apache.xml.serialize.OutputFormat();
    vFormat.setIndent(pFormat.getIndent());
    vFormat.setLineWidth(0);
    _printer = _indenting ? new IndentPrinter(pWriter, vFormat) : new Printer(pWriter, vFormat);
  }

  public IDOMSerializer asDOMSerializer() throws IOException {
    return this;
  }

  /**
   * No SAX serialization here: DOM nodes only.
   */
  public ISerializerHandler asContentHandler() throws IOException {
    throw new IOException("Not implemented");
  }

  /**
   * Nothing to switch: this serializer declares no namespace of its own.
   */
  public void autoDeclareNamespaces(boolean pAutoDeclare) {
  }

  public void serialize(Node pNode) throws IOException {
    serializeNode(pNode);
    // Flushes the printer but leaves the writer open.
    _printer.flush();
  }

  /**
   * Elements, texts, CDATA sections, comments and PIs; other nodes (a DOCTYPE) are not written.
   */
  protected void serializeNode(Node pNode) throws IOException {
    ElementState vState = getElementState();
    switch (pNode.getNodeType()) {
      case Node.DOCUMENT_NODE:
        // Each child of the document on a line of its own.
        for (Node vChild = pNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
          serializeNode(vChild);
          _printer.breakLine();
        }
        break;
      case Node.ELEMENT_NODE:
        serializeElement((Element) pNode);
        break;
      case Node.TEXT_NODE:
        // When indenting, the line breaks stand for the whitespace between the children.
        if (!_indenting || vState.preserveSpace || !pNode.getNodeValue().chars().allMatch(XMLChar::isSpace)) {
          xContent(vState, false);
          xPrintEscaped(pNode.getNodeValue(), false);
        }
        break;
      case Node.CDATA_SECTION_NODE:
        xContent(vState, false);
        // The value is written raw, with no escaping.
        _printer.printText("<![CDATA[" + pNode.getNodeValue() + "]]>");
        break;
      case Node.COMMENT_NODE:
        xContent(vState, true);
        _printer.printText("<!--" + pNode.getNodeValue() + "-->");
        // Set after xContent, because xContent clears it.
        vState.afterComment = true;
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        xContent(vState, true);
        String vData = pNode.getNodeValue();
        // Empty data gives "<?target?>", with no space before "?>".
        _printer.printText("<?" + pNode.getNodeName() + (vData.isEmpty() ? "" : " " + vData) + "?>");
        vState.afterComment = true;
        break;
    }
  }

  /**
   * Attributes in the order of the DOM.
   */
  protected void serializeElement(Element pElem) throws IOException {
    String vTagName = pElem.getTagName();
    ElementState vState = getElementState();
    xContent(vState, true);
    boolean vPreserveSpace = vState.preserveSpace;
    _printer.printText('<');
    _printer.printText(vTagName);
    // One indent level per open element. endElementIO undoes it before the end tag.
    _printer.indent();
    NamedNodeMap vAtts = pElem.getAttributes();
    for (int i = 0; i < vAtts.getLength(); i++) {
      Attr vAttr = (Attr) vAtts.item(i);
      _printer.printSpace();
      _printer.printText(vAttr.getName());
      _printer.printText("=\"");
      printAttrVal(vAttr.getValue());
      _printer.printText('"');
      if (vAttr.getName().equals("xml:space"))
        vPreserveSpace = vAttr.getValue().equals("preserve") || _format.getPreserveSpace();
    }
    // Pushed after the attributes with empty set, so the first child's xContent closes the start
    // tag with '>'.
    enterElementState(null, null, vTagName, vPreserveSpace, null);
    for (Node vChild = pElem.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      serializeNode(vChild);
    }
    endElementIO(null, null, vTagName);
  }

  /**
   * Before a child: in the document, the XML declaration first; in an element, ends the start tag
   * and, when indenting, starts a new line for markup (pMarkup) that follows other markup.
   */
  protected void xContent(ElementState pState, boolean pMarkup) throws IOException {
    if (isDocumentState()) {
      // At document level only the declaration is written, once per serializer, whatever the first
      // child is. The document loop breaks the lines.
      if (!_started)
        startDocument(null);
      return;
    }
    // Computed before the flags are cleared. Text never starts a new line, and neither does markup
    // right after text: in "a" holding x then "b/", "b/" follows x on the same line.
    boolean vBreak = pMarkup && _indenting && !pState.preserveSpace && (pState.empty || pState.afterElement || pState.afterComment);
    if (pState.empty)
      _printer.printText('>');
    if (vBreak)
      _printer.breakLine();
    pState.empty = false;
    pState.afterElement = false;
    pState.afterComment = false;
  }

  /**
   * Writes the XML declaration, on a line of its own; no DOCTYPE is written for pRootTagName.
   */
  protected void startDocument(String pRootTagName) throws IOException {
    _printer.printText("<?xml version=\"1.0\" encoding=\"" + _format.getEncoding() + "\"?>");
    _printer.breakLine();
    _started = true;
  }

  /**
   * The names and pPrefixes are not kept: endElementIO is given the name, and the DOM holds the
   * namespace declarations.
   */
  protected ElementState enterElementState(String pNamespaceURI, String pLocalName, String pRawName, boolean pPreserveSpace, Map<String, String> pPrefixes) {
    ElementState vState = new ElementState();
    vState.preserveSpace = pPreserveSpace;
    vState.empty = true;
    fElementStates.add(vState);
    return vState;
  }

  /**
   * Ends the element of the current state ("/>" if it stayed empty) and leaves its state.
   */
  public void endElementIO(String pNamespaceURI, String pLocalName, String pRawName) throws IOException {
    // Unindents first, so the end tag's line gets the parent's indentation.
    _printer.unindent();
    ElementState vState = getElementState();
    if (vState.empty) {
      _printer.printText("/>");
    } else {
      // Only when the last child was markup. After text, the end tag follows on the same line.
      if (_indenting && !vState.preserveSpace && (vState.afterElement || vState.afterComment))
        _printer.breakLine();
      _printer.printText("</" + pRawName + ">");
    }
    // Each enterElementState must be matched by one endElementIO. pRawName serves only to write
    // the end tag.
    fElementStates.remove(fElementStates.size() - 1);
    vState = getElementState();
    // The parent's start tag was already closed by xContent before this child, hence empty is
    // false.
    vState.afterElement = true;
    vState.afterComment = false;
    vState.empty = false;
  }

  protected ElementState getElementState() {
    return fElementStates.get(fElementStates.size() - 1);
  }

  protected boolean isDocumentState() {
    return fElementStates.size() == 1;
  }

  protected void printAttrVal(String pValue) throws IOException {
    xPrintEscaped(pValue, true);
  }

  /**
   * Writes &, <, > and the carriage return as references, and in an attribute value the double
   * quote, tab and line feed too: a parser would not give them back as they are.
   */
  protected void xPrintEscaped(String pText, boolean pInAtt) throws IOException {
    for (int i = 0; i < pText.length(); i++) {
      char vC = pText.charAt(i);
      switch (vC) {
        case '&':
          _printer.printText("&amp;");
          break;
        case '<':
          _printer.printText("&lt;");
          break;
        case '>':
          _printer.printText("&gt;");
          break;
        case '"':
        case '\t':
        case '\n':
          if (!pInAtt) {
            _printer.printText(vC);
            break;
          }
          // In an attribute value, as the carriage return.
        case '\r':
          // For example, CR always gives "&#13;". In an attribute, '"' gives "&#34;", tab "&#9;"
          // and LF "&#10;".
          _printer.printText("&#" + (int) vC + ";");
          break;
        default:
          _printer.printText(vC);
      }
    }
  }
}
