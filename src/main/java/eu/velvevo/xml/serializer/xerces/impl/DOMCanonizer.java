package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.xml.serializer.IDOMSerializer;
import eu.velvevo.xml.serializer.ISerializerHandler;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.utils.QName;
import eu.velvevo.xml.utils.XMLChar;
import eu.velvevo.xml.xalan.stree.AttrImpl;
import eu.velvevo.xml.xalan.stree.DocumentImpl;
import eu.velvevo.xml.xalan.stree.ElementImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Outil de canonicalisation de document Xml.
 */
public class DOMCanonizer {

  public enum ECanonizerMode {
    normal, // Normalisation des préfixes et sérialisation avec tri des attributs
    indented, // La même chose que ECanonizerMode.normal, plus l'indentation
    nsOnly // Normalisation des préfixes, sérialisation telle quelle
  }

  /**
   * Canonise la valeur d'un Attr ou d'un Text selon les régles définies (cf méthode {@link #canonizeString(String, boolean, boolean)}). On ne met à jour
   * la valeur qu'en cas de différence.
   *
   * @param pTextOrAtt
   *          Le node de type Text ou Attr dont il faut canonizer la valeur
   * @param pTrimStart
   *          doit-on supprimer le ou les éventuels espaces de début de valeur
   * @param pTrimEnd
   *          doit-on supprimer le ou les éventuels espaces de fin de valeur
   */
  public static void canonizeValue(Node pTextOrAtt, boolean pTrimStart, boolean pTrimEnd) {
    String vVal = canonizeString(pTextOrAtt.getNodeValue(), pTrimStart, pTrimEnd);
    // Identity comparison is intended here. canonizeString returns pVal itself when nothing
    // changes, so the node is only written when the value really differs.
    if (vVal != pTextOrAtt.getNodeValue()) {
      pTextOrAtt.setNodeValue(vVal);
    }
  }

  /**
   * Canonise la valeur textuelle donnée en paramètre en appliquant les régles suivantes : a) On remplace toute séquence d'espaces (tab, lf...) par un simple
   * espace (cf XMLChar#isSpace). Un espace pur seul entouré d'autres caractères est conservé tel quel. b) On supprime les espaces de début et
   * de fin, selon la valeur de pTrimStart et pTrimEnd. Par ex. si pTrimStart et pTrimEnd : " a  bc\ndef g " -->"a bc def g"
   *
   * @param pVal
   *          La valeur à canonizer
   * @param pTrimStart
   *          doit-on supprimer le ou les éventuels espaces de début de valeur
   * @param pTrimEnd
   *          doit-on supprimer le ou les éventuels espaces de fin de valeur
   * @return La valeur canonisée, ou pVal lui-même si rien n'a changé
   */
  public static String canonizeString(String pVal, boolean pTrimStart, boolean pTrimEnd) {
    int vLen = pVal.length();
    if (vLen == 0)
      return pVal;
    int i = 0;
    int vC;
    // While vSb stays null, the output equals the input read so far. The first change copies that
    // untouched prefix into vSb before appending.
    StringBuilder vSb = null; // Si null => pas de modification
    leadingSpaces: {
      if (pTrimStart) {
        if (XMLChar.isSpace(pVal.charAt(i++))) {
          vSb = new StringBuilder(vLen);
          // ...on avance jusqu'au 1er caractère non space...
          do {
            if (i >= vLen)
              break leadingSpaces;
            vC = pVal.charAt(i++);
          } while (XMLChar.isSpace(vC));
          // ...et on l'ajoute
          vSb.append((char) vC);
        }
      } else {
        {
          vC = pVal.charAt(i++);
          if (XMLChar.isSpace(vC)) {
            if (vC != ' ') {
              // Espace impur en début : remplacé par un espace pur
              vSb = new StringBuilder(vLen);
              // ...on rajoute l'espace pur
              vSb.append(' ');
              // ...on avance jusqu'au 1er non space...
              do {
                if (i >= vLen)
                  break leadingSpaces;
                vC = pVal.charAt(i++);
              } while (XMLChar.isSpace(vC));
              vSb.append((char) vC);
            } else if (i < vLen && XMLChar.isSpace(pVal.charAt(i++))) { // Un espace pur seul est laissé tel quel
              vSb = new StringBuilder(vLen);
              vSb.append(' ');
              do {
                if (i >= vLen)
                  break leadingSpaces;
                vC = pVal.charAt(i++);
              } while (XMLChar.isSpace(vC));
              vSb.append((char) vC);
            }
          }
        }
      }
    }
    // Traitement du reste de la valeur
    while (i < vLen) {
      vC = pVal.charAt(i++);
      if (XMLChar.isSpace(vC)) {
        if (vC != ' ') { // On arrive sur un space impur (&#13; ou autre)
          if (vSb == null) {
            vSb = new StringBuilder(vLen);
            // i has already moved past the impure space, so the copied prefix stops just before
            // it.
            vSb.append(pVal, 0, i - 1);
          }
          // ...on rajoute l'espace pur
          vSb.append(' ');
          // ...on avance jusqu'au 1er non space...
          while (i < vLen) {
            vC = pVal.charAt(i++);
            if (!XMLChar.isSpace(vC)) {
              vSb.append((char) vC);
              break;
            }
          }
        } else { // vC est un espace pur
          if (i < vLen) {
            vC = pVal.charAt(i++);
            if (XMLChar.isSpace(vC)) { // double espace : on ne garde qu'un espace et on avance jusqu'au 1er non space
              if (vSb == null) {
                vSb = new StringBuilder(vLen);
                // Both the pure space and the following space have been consumed, hence i - 2.
                vSb.append(pVal, 0, i - 2);
              }
              vSb.append(' ');
              while (i < vLen) {
                vC = pVal.charAt(i++);
                if (!XMLChar.isSpace(vC)) {
                  vSb.append((char) vC);
                  break;
                }
              }
            } else { // espace pur seul suivi d'un caractère
              // With vSb still null, the space and the character stay in the untouched prefix and
              // are copied later if a change occurs.
              if (vSb != null) {
                vSb.append(' ');
                vSb.append((char) vC);
              }
            }
          } else { // espace pur seul en fin de valeur
            if (vSb != null)
              vSb.append(' ');
          }
        }
      } else if (vSb != null) {
        vSb.append((char) vC);
      }
    }
    if (pTrimEnd) {
      // No change was made, so at most one pure space can end the value, and i equals vLen here.
      // Example: "ab " gives "ab".
      if (vSb == null) {
        // Cas exceptionnel : purement un seul espace à la fin
        if (i > 0) {
          i--;
          if (pVal.charAt(i) == ' ')
            return pVal.substring(0, i);
        }
      } else {
        int vLast = vSb.length() - 1;
        if (vLast >= 0 && vSb.charAt(vLast) == ' ')
          vSb.setLength(vLast);
      }
    } else if (vSb != null && vSb.length() == 0 && vLen > 0) { // La valeur originale contenait que des espaces...
      vSb.append(' '); // ...donc on conserve un espace, la sérialisation sera alors la même.
    }
    return vSb != null ? vSb.toString() : pVal;
  }

  protected static final OutputFormat XMLINDENT_OUTPUT = new OutputFormat("xml", null, true);
  protected static final OutputFormat XMLASIS_OUTPUT = new OutputFormat("xml", null, false);
  static {
    // Output in nsOnly mode keeps whitespace unchanged.
    XMLASIS_OUTPUT.setPreserveSpace(true);
  }

  protected ECanonizerMode fMode;
  /**
   * This is the prefix table, grown by 6 entries in addPrefixNs when full.
   */
  protected NsDef[] fPrefixNs = new NsDef[6];
  protected int fPrefixNsLength;
  protected static Comparator<Node> ATTR_COMPARATOR;
  static {
    ATTR_COMPARATOR = new Comparator<Node>() {
      public int compare(Node pNode1, Node pNode2) {
        // Attributes are sorted by qualified name with String.compareTo, i.e. by UTF-16 code
        // units, so xmlns declarations sort among the other attributes.
        return pNode1.getNodeName().compareTo(pNode2.getNodeName());
      }
    };
  }

  /**
   * Un sérialiseur Xml qui écrit les attributs des éléments triés par nom.
   */
  protected static class XMLCanonizer extends XMLSerializer {
    public XMLCanonizer(boolean pIndentXml) {
      super(pIndentXml ? XMLINDENT_OUTPUT : XML_OUTPUT);
    }

    public XMLCanonizer(OutputStream pOutput, boolean pIndentXml) {
      super(pOutput, pIndentXml ? XMLINDENT_OUTPUT : XML_OUTPUT);
    }

    public XMLCanonizer(Writer pWriter, boolean pIndentXml) {
      super(pWriter, pIndentXml ? XMLINDENT_OUTPUT : XML_OUTPUT);
    }

    /**
     * Ne fonctionne que pour la sérialisation DOM (asContentHandler non implémenté)
     */
    @Override
    public ISerializerHandler asContentHandler() throws IOException {
      throw new IOException("Not implemented");
    }

    @Override
    public IDOMSerializer asDOMSerializer() throws IOException {
      super.asDOMSerializer();
      autoDeclareNamespaces(false);
      return this;
    }

    @Override
    protected void serializeElement(Element pElem) throws IOException {
      // Fetch element name
      String vTagName = pElem.getTagName();
      ElementState vState = getElementState();
      // Root element: start the document if needed.
      if (isDocumentState()) {
        // If this element not been preceeded by a root element,
        // output the document opening.
        if (!_started) {
          startDocument(vTagName);
        }
      } else {
        if (vState.empty) {
          _printer.printText('>');
        }
        if (vState.inCData) {
          _printer.printText(vState.jsEscapeCData ? "/*]]>*/" : "]]>");
          vState.inCData = false;
        }
        if (_indenting && !vState.preserveSpace && (vState.empty || vState.afterElement || vState.afterComment)) {
          _printer.breakLine();
        }
      }
      boolean vPreserveSpace = vState.preserveSpace;
      _printer.printText('<');
      _printer.printText(vTagName);
      _printer.indent();

      if (pElem.hasAttributes()) {
        // Only ElementImpl can give its attributes as an array. Any other element with attributes
        // raises ScException.
        if (pElem instanceof ElementImpl) {
          AttrImpl[] vAtts = ((ElementImpl) pElem).buildAttsArray();
          Arrays.sort(vAtts, ATTR_COMPARATOR);
          for (int i = 0; i < vAtts.length; i++) {
            Attr vAttr = vAtts[i];
            String vAttrName = vAttr.getNodeName();
            String vAttrValue = vAttr.getValue();
            // SPEC DOM: Attribute value, not specified or known.
            if (vAttrValue == null)
              vAttrValue = "";
            _printer.printSpace();
            _printer.printText(vAttrName);
            _printer.printText('=');
            _printer.printText('"');
            printAttrVal(vAttrValue);
            _printer.printText('"');
            // XML: look for xml:space and update
            // preserve space
            if (vAttrName == "xml:space") {
              if (vAttrValue.equals("preserve"))
                vPreserveSpace = true;
              else
                vPreserveSpace = _format.getPreserveSpace();
            }
          }
        } else {
          throw new ScException("not implemented");
        }
      }

      if (pElem.hasChildNodes()) {
        vState = enterElementState(null, null, vTagName, vPreserveSpace, null);
        Node vChild = pElem.getFirstChild();
        while (vChild != null) {
          serializeNode(vChild);
          vChild = vChild.getNextSibling();
        }
        endElementIO(null, null, vTagName);
      }
      // Otherwise close the empty element with '/>'
      else {
        _printer.unindent();
        _printer.printText("/>");
        // Marks the state so that, when indenting, the next sibling starts on a new line.
        vState.afterElement = true;
        vState.afterComment = false;
        vState.empty = false;
        // An empty root element ends the document, so output is flushed.
        if (isDocumentState()) {
          _printer.flush();
        }
      }
    }
  }

  public DOMCanonizer(ECanonizerMode pMode) {
    fMode = pMode;
  }

  /**
   * Entries are added with found false, so a predefined prefix is declared on the root only if
   * some node uses its namespace. Call this before canonizeDoc. When two prefixes map to the same
   * namespace, the one reached first in the map's iteration order is used.
   */
  public DOMCanonizer setPredefinedPrefixes(Map<String, String> pPrefixNs) {
    for (Map.Entry<String, String> vEntry : pPrefixNs.entrySet()) {
      addPrefixNs(vEntry.getKey(), vEntry.getValue(), false);
    }
    return this;
  }

  /**
   * Canonise éventuellement le document puis le sérialise dans le flux.
   */
  public void serializeDoc(Document pDoc, boolean pCanonize, OutputStream pOut) throws IOException {
    if (pCanonize) {
      // canonizeDoc changes pDoc in place. Registered prefixes are kept in this instance, so
      // reusing it for another document carries the earlier mappings over.
      canonizeDoc(pDoc);
    }
    // nsOnly keeps attribute order and whitespace as they are, while the other modes sort
    // attributes.
    if (fMode == ECanonizerMode.nsOnly) {
      new XMLSerializer(pOut, XMLASIS_OUTPUT).asDOMSerializer().serialize(pDoc);
    } else {
      new XMLCanonizer(pOut, fMode == ECanonizerMode.indented).serialize(pDoc);
    }
  }

  public Document canonizeDoc(Document pDoc) {
    // Only DocumentImpl documents with ElementImpl elements are supported; anything else fails on
    // the cast.
    DocumentImpl vDoc = (DocumentImpl) pDoc;
    ElementImpl vRoot = (ElementImpl) vDoc.getDocumentElement();

    treatDocElementPre(vRoot);
    // Post-order walk over the elements below the root: children are treated before their parent.
    // The root itself is handled by treatDocElementPre before the walk, so its prefixes take
    // precedence, and by treatDocElementPost after it.
    for (ElementImpl vElt = getFirstEltChild(vRoot); vElt != null;) {
      ElementImpl vCh = getFirstEltChild(vElt);
      if (vCh != null) {
        vElt = vCh;
      } else {
        // The next sibling and the parent are read before treatSubElement, since removing vElt
        // would detach it from both.
        ElementImpl vNext = getNextEltSib(vElt);
        Node vParent = vElt.getParentNode();
        // treatSubElement as written always returns false, so nothing is removed here.
        if (treatSubElement(vElt)) {
          vParent.removeChild(vElt);
        }
        for (;;) {
          if (vNext != null) {
            vElt = vNext;
            break;
          } else if (vParent != vRoot) {
            vElt = (ElementImpl) vParent;
            vNext = getNextEltSib(vElt);
            vParent = vElt.getParentNode();
            if (treatSubElement(vElt)) {
              vParent.removeChild(vElt);
            }
          } else {
            vElt = null;
            break;
          }
        }
      }
    }
    treatDocElementPost((ElementImpl) vDoc.getDocumentElement());
    return pDoc;
  }

  protected ElementImpl getFirstEltChild(Node pFrom) {
    Node vCh = pFrom.getFirstChild();
    while (vCh != null) {
      if (vCh.getNodeType() == Node.ELEMENT_NODE) {
        return (ElementImpl) vCh;
      }
      vCh = vCh.getNextSibling();
    }
    return null;
  }

  protected ElementImpl getNextEltSib(Node pFrom) {
    Node vCh = pFrom.getNextSibling();
    while (vCh != null) {
      if (vCh.getNodeType() == Node.ELEMENT_NODE) {
        return (ElementImpl) vCh;
      }
      vCh = vCh.getNextSibling();
    }
    return null;
  }

  protected void treatDocElementPre(ElementImpl pRoot) {
    resolveNs(pRoot);
    // A root in no namespace holds the empty prefix, so no default namespace may be declared on it.
    if (pRoot.getNamespaceURI() == null)
      addPrefixNs("", "", false);
    AttrImpl vAtt = pRoot.getFirstAttr();
    while (vAtt != null) {
      if (!QName.isXMLNSDecl(vAtt.getName())) {
        resolveNs(vAtt);
      }
      vAtt = vAtt.getNextAttr();
    }
  }

  /**
   * @return Doit-on supprimer le noeud
   */
  protected boolean treatSubElement(ElementImpl pElt) {
    // Every namespace declaration is stripped from descendants. treatDocElementPost then
    // re-declares the used prefixes on the root.
    resolveNs(pElt);
    AttrImpl vAtt = pElt.getFirstAttr();
    while (vAtt != null) {
      if (QName.isXMLNSDecl(vAtt.getName())) {
        // Read the next attribute before removing the current one.
        AttrImpl vNextAtt = vAtt.getNextAttr();
        pElt.removeAttributeNode(vAtt);
        vAtt = vNextAtt;
      } else {
        resolveNs(vAtt);
        vAtt = vAtt.getNextAttr();
      }
    }
    return false;
  }

  protected void treatDocElementPost(ElementImpl pRoot) {
    // Supprime les att xmlns dont le prefix n'est pas connu
    AttrImpl vAtt = pRoot.getFirstAttr();
    while (vAtt != null) {
      AttrImpl vNextAtt = vAtt.getNextAttr();
      // The default declaration has local name "xmlns" and is looked up under the empty prefix.
      // Declarations whose prefix was never registered, or was registered for another namespace,
      // are dropped.
      if (QName.isXMLNSDecl(vAtt.getName()) && !vAtt.getValue().equals(getNsFromPrefix(vAtt.getLocalName() == "xmlns" ? "" : vAtt.getLocalName()))) {
        pRoot.removeAttributeNode(vAtt);
      }
      vAtt = vNextAtt;
    }
    // Ajoute les déclarations des prefix utilisés
    NsDef vNsDef;
    for (int i = 0; i < fPrefixNsLength; i++) {
      vNsDef = fPrefixNs[i];
      if (vNsDef.found) {
        if (vNsDef.prefix.length() == 0) {
          // An existing declaration on the root is kept as is.
          if (pRoot.getAttributeNode("xmlns") == null)
            pRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", vNsDef.ns);
        } else {
          if (pRoot.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", vNsDef.prefix) == null) {
            pRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", ("xmlns:" + vNsDef.prefix).intern(), vNsDef.ns);
          }
        }
      }
    }
  }

  protected void resolveNs(Node pNode) {
    String vNs = pNode.getNamespaceURI();
    // The xml and xmlns namespaces are never renamed or registered.
    if (vNs != null && vNs != "http://www.w3.org/XML/1998/namespace" && vNs != "http://www.w3.org/2000/xmlns/") {
      String vPrefix = getPrefixFromNs(vNs);
      // An attribute takes no default namespace: it takes another prefix of vNs, else its own one
      // is registered below.
      if (vPrefix != null && vPrefix.length() == 0 && pNode.getNodeType() == Node.ATTRIBUTE_NODE) {
        vPrefix = null;
        for (int i = 0; i < fPrefixNsLength && vPrefix == null; i++) {
          if (fPrefixNs[i].ns == vNs && fPrefixNs[i].prefix.length() > 0) {
            fPrefixNs[i].found = true;
            vPrefix = fPrefixNs[i].prefix;
          }
        }
      }
      // Le prefix existe déjà pour cette ns
      if (vPrefix != null) {
        // The first prefix registered for a namespace wins, and nodes with another prefix are
        // renamed to it.
        if (!QName.isPrefixMatch(pNode.getNodeName(), vPrefix)) { // Le noeud a-t-il un prefix différent ?
          pNode.setPrefix(vPrefix);
        }
      }
      // Ns pas encore connue
      else {
        vPrefix = pNode.getPrefix();
        if (vPrefix == null)
          vPrefix = "";
        String vBase = vPrefix;

        // Le prefix est-il déjà utilisé pour une autre ns ?
        if (getNsFromPrefix(vPrefix) != null) {
          if (vPrefix.length() == 0) {
            vPrefix = "x";
            vBase = vPrefix;
          }
          int i = 1;
          for (;;) {
            vPrefix = vBase + i;
            if (getNsFromPrefix(vPrefix) == null) {
              pNode.setPrefix(vPrefix);
              break;
            }
            i++;
          }
        }
        // On enregistre le nouveau prefix
        addPrefixNs(vPrefix, vNs, true);
      }
    }
  }

  protected String getPrefixFromNs(String pNs) {
    NsDef vNsDef;
    for (int i = 0; i < fPrefixNsLength; i++) {
      vNsDef = fPrefixNs[i];
      // Namespace URIs are compared by identity. URIs passed to setPredefinedPrefixes must be the
      // same instances the nodes return (e.g. interned), or the namespace is treated as new.
      // Marking the entry found makes treatDocElementPost declare it on the root.
      if (vNsDef.ns == pNs) {
        if (!vNsDef.found) {
          vNsDef.found = true;
        }
        return vNsDef.prefix;
      }
    }
    return null;
  }

  protected String getNsFromPrefix(String pPrefix) {
    NsDef vNsDef;
    for (int i = 0; i < fPrefixNsLength; i++) {
      vNsDef = fPrefixNs[i];
      // Prefixes are compared with equals, and the first matching entry wins.
      if (fPrefixNs[i].prefix.equals(pPrefix))
        return vNsDef.ns;
    }
    return null;
  }

  protected void addPrefixNs(String pPrefix, String pNs, boolean pFound) {
    if (fPrefixNsLength == fPrefixNs.length) {
      NsDef[] vPrefixNs = new NsDef[fPrefixNsLength + 6];
      System.arraycopy(fPrefixNs, 0, vPrefixNs, 0, fPrefixNsLength);
      fPrefixNs = vPrefixNs;
    }
    fPrefixNs[fPrefixNsLength++] = new NsDef(pPrefix, pNs, pFound);
  }

  protected static class NsDef {
    public NsDef(String pPrefix, String pNs, boolean pFound) {
      prefix = pPrefix;
      ns = pNs;
      found = pFound;
    }

    public String prefix;
    public String ns;
    public boolean found;
  }
}
