package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.xml.serializer.XOutputFormat;
import eu.velvevo.xml.serializer.xerces.OutputFormat;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Sérialiseur javascript pour lequel la structure du xml est mappée sur des constructions javascript.
 * <p>Le flux d'entrée est un xml avec des tags spécifiques de ce sérialiseur et la possibilité d'insérer de l'xhtml.
 * <ul><b>Mapping via le namespace 'js'</b>
 * <li><b>js/o:</b> une construction objet {} en js, les attributs autres que @k deviennent des propriétés string
 * <li><b>js/a:</b> un array [] en js
 * <li><b>js/params:</b> une liste de valeurs séparées par des virgules, sans délimiteurs
 * <li><b>js/s:</b> une string entre guillemets doubles en js, avec des échappements standards
 * <li><b>js/tpl:</b> une template string (entre `), précédée de @meth si présent
 * <li><b>js/script, js/exp:</b> du js brut, placé dans ${} s'il est dans un js/tpl
 * <li><b>js/block:</b> un bloc {} précédé de @decl si présent
 * <li><b>js/att:</b> dans un js/s ou js/tpl, devient un attribut xhtml nommé par @name
 * </ul>
 * <p>@k donne la clé de la valeur dans l'objet parent, @format (text ou xhtml) indique l'encodage du texte d'un js/s ou js/tpl.
 */
public class JsSerializer extends TextSerializer{

  public static final String NS_js = "velvevo.eu:serializer:js:1.0", TAG_script = "script", TAG_exp = "exp", TAG_block = "block", ATT_decl = "decl", TAG_s = "s", // 'String simple'
    ATT_format = "format", TAG_o = "o", ATT_k = "k", TAG_a = "a", TAG_params = "params", TAG_tpl = "tpl", // `Template String`
    ATT_meth = "meth", TAG_att = "att", ATT_name = "name";

  protected enum EJsCtx {
    js, // Contexte java script dur
    str, // Contexte String "
    tpl  // String ` :`${}`
  }

  protected enum ETextFromat {
    text,
    xhtml
  }

  protected static class ElementStateJs extends ElementState {
    public EJsCtx jsCtx;
    public ETextFromat textFormat;
  }

  /**
   * Escapes template-string text: backslash, '$' and backtick are prefixed with a backslash, so
   * text cannot open a ${} substitution or end the template. A double quote is turned into &quot;
   * only while _InAtt is set, that is inside a js:att value.
   */
  protected static class JsTplPrinter implements IXmlPrinter {
    protected IXmlPrinter fSub;

    public boolean _InAtt;

    public JsTplPrinter (IXmlPrinter pSub){
      fSub = pSub;
    }

    @Override
    public void printText (CharSequence pText) throws IOException {
      int s = pText.length();
      for (int i = 0; i < s; i++) {
        printText(pText.charAt(i));
      }
    }

    @Override
    public void printText (char[] chars, int start, int length) throws IOException {
      for (int i = start; i < start + length; i++) {
        printText(chars[i]);
      }

    }

    @Override
    public void printText (char pCh) throws IOException {
      switch (pCh) {
        // Pass through chars <, >, &
        case '\\':{
          fSub.printText("\\\\");
          break;
        }
        case '"':{
          // Pour un attrXhtml
          if (_InAtt) {
            fSub.printText("&quot;");
          } else {
            fSub.printText(pCh);
          }
          break;
        }
        case '$':{
          fSub.printText("\\$");
          break;
        }
        case '`':{
          fSub.printText("\\`");
          break;
        }
        default:{
          fSub.printText(pCh);
        }
      }
    }

    @Override
    public IOException getException () {
      return fSub.getException();
    }

    @Override
    public void enterDTD () throws IOException {
      fSub.enterDTD();
    }

    @Override
    public String leaveDTD () throws IOException {
      return fSub.leaveDTD();
    }

    @Override
    public void printSpace () throws IOException {
      fSub.printSpace();
    }

    @Override
    public void breakLine () throws IOException {
      fSub.breakLine();
    }

    @Override
    public void breakLine (boolean pPreserveSpace) throws IOException {
      fSub.breakLine(pPreserveSpace);
    }

    @Override
    public void flushLine (boolean pPreserveSpace) throws IOException {
      fSub.flushLine(pPreserveSpace);
    }

    @Override
    public void flush () throws IOException {
      fSub.flush();
    }

    @Override
    public void indent () {
      fSub.indent();
    }

    @Override
    public void unindent () {
      fSub.unindent();
    }

    @Override
    public int getNextIndent () {
      return fSub.getNextIndent();
    }

    @Override
    public void setNextIndent (int pIndent) {
      fSub.setNextIndent(pIndent);
    }

    @Override
    public void setThisIndent (int pIndent) {
      fSub.setThisIndent(pIndent);
    }
  }

  /**
   * Extends the template escaping for "..." strings: double quote, apostrophe, tab and newline are
   * escaped, and '\r' is dropped, so a CRLF pair becomes a single \n.
   */
  protected static class JsStrPrinter extends JsTplPrinter {
    public JsStrPrinter (IXmlPrinter pSub){
      super(pSub);
    }

    @Override
    public void printText (char pCh) throws IOException {
      switch (pCh) {
        // Pass through chars <, >, &
        case '\\':{
          fSub.printText("\\\\");
          break;
        }
        case '"':{
          if (_InAtt) {
            fSub.printText("&quot;");
          } else {
            fSub.printText("\\\"");
          }
          break;
        }
        case '\'':{
          fSub.printText("\\'");
          break;
        }
        case '\t':{
          fSub.printText("\\t");
          break;
        }
        case '\n':{
          fSub.printText("\\n");
          break;
        }
        case '\r':{
          // ignoré
          break;
        }
        default:{
          fSub.printText(pCh);

        }
      }
    }

    @Override
    public void breakLine () throws IOException {
      fSub.printText("\\n");
    }

    @Override
    public void breakLine (boolean pPreserveSpace) throws IOException {
      fSub.printText("\\n");
    }
  }

  /**
   * Printeur simple javascript
   */
  protected IXmlPrinter _JsPrinter;

  /**
   * Printeur de string, avec échappement
   */
  protected JsStrPrinter _StrPrinter;

  /**
   * Printeur de template string `...${exp}...`, avec échappement
   */
  protected JsTplPrinter _TplPrinter;

  protected ETextFromat _TextFormat;

  public JsSerializer (){
    super(new OutputFormat("js",null,false));
  }

  public JsSerializer (Writer pWriter){
    this();
    setOutputCharStream(pWriter);
  }

  protected JsSerializer (OutputFormat pFormat){
    super(pFormat);
    // Indenting is forced off because added whitespace would change string and template values.
    _format.setIndenting(false);
  }

  @Override
  public void setOutputFormat (XOutputFormat format) {
    // Forced off here too, so a later format change cannot turn indenting back on.
    format.setIndenting(false);
    super.setOutputFormat(format);
  }

  @Override
  protected void prepare () throws IOException {
    super.prepare();
    // The three printers share the base printer. _printer is switched between them as js, string
    // and template contexts open and close.
    _JsPrinter = _printer;
    _StrPrinter = new JsStrPrinter(_printer);
    _TplPrinter = new JsTplPrinter(_printer);
  }

  @Override
  protected ElementState newElementState () {
    return new ElementStateJs();
  }

  @Override
  protected ElementStateJs getElementState () {
    // The cast holds because newElementState always creates ElementStateJs.
    return (ElementStateJs)_elementStates[_elementStateCount];
  }

  @Override
  public void startElement (String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    try {
      // Namespace and local names are compared by identity (==). This only matches when the parser
      // passes interned strings equal to these constants.
      if (pUri == NS_js) {
        if (pLocalName == TAG_att) {

          ElementStateJs vParentState = getElementState();
          // js:att is only accepted directly inside a js:s or js:tpl. Its value text goes through
          // that string's escaping printer.
          if ((vParentState.jsCtx != EJsCtx.str) && (vParentState.jsCtx != EJsCtx.tpl)) { throw new SAXException("js:" + TAG_tpl + " defined in a " + vParentState.jsCtx + " context!"); }
          // enclenche sans check. Pour l'attribut
          enterElementState(pUri, pLocalName, pLocalName, vParentState.preserveSpace, null);
          ElementStateJs vOpenedState = getElementState();
          String vPreserve = pAtts.getValue("xml:space");
          if (vPreserve != null) {
            vOpenedState.preserveSpace = vPreserve.equals("preserve");
          }
          vOpenedState.jsCtx = vParentState.jsCtx;
          vOpenedState.textFormat = vParentState.textFormat;

          String vName = pAtts.getValue(ATT_name);
          // Writes ` name="` without escaping. The value text that follows is escaped with _InAtt
          // set, so a double quote in it becomes &quot; and does not end the attribute or the
          // surrounding js string.
          _printer.printSpace();
          _printer.printText(vName);
          _printer.printText("=\"");
          ((JsTplPrinter)_printer)._InAtt = true;
          // Le guillemet de fin est écrit à la fermeture de js:att
          return;
        }

        // Finishes any pending xhtml start tag or open CDATA section before js output begins. It
        // returns the parent state, which the checks below rely on.
        ElementStateJs vParentState = closePrevious(false);
        enterElementState(pUri, pLocalName, pLocalName, vParentState.preserveSpace, null);
        ElementStateJs vOpenedState = getElementState();
        String vPreserve = pAtts.getValue("xml:space");
        if (vPreserve != null) {
          vOpenedState.preserveSpace = vPreserve.equals("preserve");
        }

        switch (pLocalName) {
          case TAG_script :
          case TAG_exp:{
            // Inside a template, script and exp become a ${...} substitution. _InAtt is cleared so
            // raw js is not quote-escaped, and endElement sets it again when the parent is a
            // js:att.
            if (vParentState.jsCtx == EJsCtx.tpl) {
              _TplPrinter._InAtt = false;
              _JsPrinter.printText("${");
            } else if (vParentState.jsCtx == EJsCtx.js) {
              // In a js context only exp writes its @k key; script is emitted without a key.
              if (pLocalName == TAG_exp) {
                printJsKey(pAtts.getValue(ATT_k));
              }
            } else if (vParentState.jsCtx == EJsCtx.str) { throw new SAXException("js expression or script defined in a jsString context!"); }

            _printer = _JsPrinter;
            vOpenedState.jsCtx = EJsCtx.js;

            break;
          }
          case TAG_o:{
            // Check content
            if ((vParentState.jsCtx != null) && (vParentState.jsCtx != EJsCtx.js)) { throw new SAXException("js:o defined in a " + vParentState.jsCtx + " context!"); }

            vOpenedState.jsCtx = EJsCtx.js;
            printJsKey(pAtts.getValue(ATT_k));
            _JsPrinter.printText('{');

            // Every attribute except @k becomes a string property followed by a comma. For
            // example, <js:o k="x" a="1"> opens x:{a:"1", and the closing brace follows later.
            // Trailing commas are legal in js object and array literals.
            for (int i = 0; i < pAtts.getLength(); i++) {
              String vAtt = pAtts.getLocalName(i);
              if (vAtt != ATT_k) {
                printJsKey(vAtt);
                _JsPrinter.printText('"');
                _StrPrinter.printText(pAtts.getValue(i));
                _JsPrinter.printText('"');
                _JsPrinter.printText(',');
              }
            }
            break;
          }
          case TAG_params:{
            if ((vParentState.jsCtx != null) && (vParentState.jsCtx != EJsCtx.js)) { throw new SAXException("js:" + TAG_params + " defined in a " + vParentState.jsCtx + " context!"); }
            vOpenedState.jsCtx = EJsCtx.js;
            break;
          }

          case TAG_a:{
            // Check content
            if ((vParentState.jsCtx != null) && (vParentState.jsCtx != EJsCtx.js)) { throw new SAXException("js:" + TAG_a + " defined in a " + vParentState.jsCtx + " context!"); }
            vOpenedState.jsCtx = EJsCtx.js;
            printJsKey(pAtts.getValue(ATT_k));
            _JsPrinter.printText('[');
            break;
          }
          case TAG_s:{
            if ((vParentState.jsCtx != null) && (vParentState.jsCtx != EJsCtx.js)) { throw new SAXException("js:" + TAG_s + " defined in a " + vParentState.jsCtx + " context!"); }
            printJsKey(pAtts.getValue(ATT_k));
            _JsPrinter.printText('"');
            // From here on, text and xhtml markup go through string escaping until endElement
            // switches back to _JsPrinter.
            _printer = _StrPrinter;
            vOpenedState.jsCtx = EJsCtx.str;
            // An unknown @format value makes Enum.valueOf throw IllegalArgumentException.
            setFormat(vOpenedState, pAtts);
            break;
          }
          case TAG_tpl:{
            if ((vParentState.jsCtx != null) && (vParentState.jsCtx != EJsCtx.js)) { throw new SAXException("js:" + TAG_tpl + " defined in a " + vParentState.jsCtx + " context!"); }
            String vMeth = pAtts.getValue(ATT_meth);
            if (vMeth != null) {
              _JsPrinter.printText(vMeth);
            }
            // @meth is written just before the backtick, so a value such as a function name makes
            // this a tagged template.
            _JsPrinter.printText('`');
            _printer = _TplPrinter;
            vOpenedState.jsCtx = EJsCtx.tpl;
            setFormat(vOpenedState, pAtts);

            break;
          }
          case TAG_block:{
            if ((vParentState.jsCtx != null) && (vParentState.jsCtx != EJsCtx.js)) { throw new SAXException("js:" + TAG_block + " defined in a " + vParentState.jsCtx + " context!"); }

            String vDecl = pAtts.getValue(ATT_decl);
            if (vDecl != null) {
              // @decl starts on a new line so the declaration is not glued to preceding output.
              _JsPrinter.printText('\n');
              _JsPrinter.printText(vDecl);
            }
            _JsPrinter.printText("{\n");
            _printer = _JsPrinter;
            vOpenedState.jsCtx = EJsCtx.js;
            break;
          }
          default:{
            throw new SAXException("Js tag unknown: " + pLocalName);
          }
        }

      } else {
        startElementXhtml(pUri, pLocalName, pQName, pAtts);
      }
    } catch (IOException except) {
      throw new SAXException(except);
    }
  }

  protected void startElementXhtml (String pUri, String pLocalName, String pQName, Attributes pAtts) throws IOException {
    boolean vPreserveSpace;

    ElementStateJs vParentState = closePrevious(false);
    // Once xhtml markup appears inside text-format content, the parent switches to xhtml format,
    // so getEntityRef escapes later text as entities.
    if (vParentState.textFormat == ETextFromat.text) {
      vParentState.textFormat = ETextFromat.xhtml;
    }
    vPreserveSpace = vParentState.preserveSpace;
    // Only elements with no namespace or the xhtml namespace get an HTML name, and only those
    // receive the HTML preserve-space, void-element and script/style rules.
    String vHtmlName = (((pUri.length() == 0) || (pUri == "http://www.w3.org/1999/xhtml")) ? pLocalName : null);

    _printer.printText('<');
    _printer.printText(pQName);
    _printer.indent();
    // For each attribute print it's name and value as one part,
    // separated with a space so that wrapping may occur:
    // double-quote.
    if (pAtts != null) {
      for (int i = 0; i < pAtts.getLength(); i++) {
        String vAttrName = pAtts.getQName(i);
        String vAttrValue = pAtts.getValue(i);
        if (!vAttrName.startsWith("xmlns")) {
          _printer.printSpace();
          _printer.printText(vAttrName);
          _printer.printText('=');
          _printer.printText('"');
          if (vAttrValue != null) {
            printEscaped(vAttrValue);
          }
          _printer.printText('"');
        }
      }
    }
    // An explicit xml:space wins; otherwise preserve-space is inherited, or switched on by HTML
    // elements that preserve space.
    String vAttPreserve = pAtts.getValue("xml:space");
    if (vAttPreserve != null) {
      vPreserveSpace = vAttPreserve.equals("preserve");
    } else if (!vPreserveSpace && (vHtmlName != null) && HTMLdtd.isPreserveSpace(vHtmlName)) {
      vPreserveSpace = true;
    }

    printNsAttributes();

    ElementStateJs vOpenedState = (ElementStateJs)enterElementState(pUri, pLocalName, pQName, vPreserveSpace, null);
    vOpenedState.jsCtx = vParentState.jsCtx;
    vOpenedState.textFormat = vParentState.textFormat;
    // The content of script and style is wrapped in a CDATA section guarded by js comments, so the
    // result is valid both as XML and as script. Text in it is printed without entity escaping,
    // because characters checks inCData.
    if ((vHtmlName != null) && ((vHtmlName == "script") || (vHtmlName == "style"))) {
      vOpenedState.doCData = true;
      vOpenedState.inCData = true;
      vOpenedState.empty = false;
      _printer.printText(">/*<![CDATA[*/");
    }
  }

  @Override
  public void endElement (String pUri, String pLocalName, String pQName) throws SAXException {
    try {
      if (pUri == NS_js) {
        // endElementIO pops the closing element's state, so getElementState below returns the
        // parent.
        endElementIO(pQName);
        ElementStateJs vParentState = getElementState();
        switch (pLocalName) {
          case TAG_script:
          case TAG_exp:{
            if (vParentState.jsCtx == EJsCtx.tpl) {
              _JsPrinter.printText('}');
              _printer = _TplPrinter;

              if (vParentState.localName == TAG_att) {
                if (vParentState.namespaceURI == NS_js) {
                  _TplPrinter._InAtt = true;
                }
              }

            } else {
              // A comma follows each value whose parent is js:o, js:a or js:params. This is how
              // list separators and trailing commas are produced.
              if ((vParentState.namespaceURI == NS_js)
                && ((vParentState.localName == TAG_o) || (vParentState.localName == TAG_a) || (vParentState.localName == TAG_params))) {
                _JsPrinter.printText(',');
              }
            }
            break;
          }
          case TAG_block:{
            _JsPrinter.printText('}');
            _JsPrinter.printText('\n');
            break;
          }
          case TAG_s:{
            _JsPrinter.printText('"');
            if ((vParentState.namespaceURI == NS_js)
              && ((vParentState.localName == TAG_o) || (vParentState.localName == TAG_a) || (vParentState.localName == TAG_params))) {
              _JsPrinter.printText(',');
            }
            _printer = _JsPrinter;
            break;
          }
          case TAG_o:{
            _JsPrinter.printText('}');
            if ((vParentState.namespaceURI == NS_js)
              && ((vParentState.localName == TAG_o) || (vParentState.localName == TAG_a) || (vParentState.localName == TAG_params))) {
              _JsPrinter.printText(',');
            }
            break;
          }

          case TAG_a:{
            _JsPrinter.printText(']');
            if ((vParentState.namespaceURI == NS_js)
              && ((vParentState.localName == TAG_o) || (vParentState.localName == TAG_a) || (vParentState.localName == TAG_params))) {
              _JsPrinter.printText(',');
            }
            break;
          }
          case TAG_tpl:{
            _JsPrinter.printText('`');
            if ((vParentState.namespaceURI == NS_js)
              && ((vParentState.localName == TAG_o) || (vParentState.localName == TAG_a) || (vParentState.localName == TAG_params))) {
              _JsPrinter.printText(',');
            }
            _printer = _JsPrinter;
            break;
          }
          case TAG_att:{
            ((JsTplPrinter)_printer)._InAtt = false;
            _printer.printText('"');
            break;
          }
        }
      } else {
        try {
          endElementXhtml(pUri, pLocalName, pQName);
        } catch (IOException except) {
          throw new SAXException(except);
        }
      }
    } catch (IOException except) {
      throw new SAXException(except);
    }
  }

  protected void endElementXhtml (String pUri, String pLocalName, String pQName) throws IOException {
    ElementState vState = getElementState();
    String vHtmlName = ((pUri.length() == 0) || (pUri == "http://www.w3.org/1999/xhtml") ? pLocalName : null);

    // Whether we've seen the content or not, we should
    // check whether the element is empty. If it's
    // empty, print out an empty closed tag and we're
    // done. It is not empty and we encountered character
    // data, leave it be. If we are preserving space end the
    // CDATA.
    if (vState.empty && ((vHtmlName == null) || HTMLdtd.isOnlyOpening(vHtmlName))) {
      _printer.printText("/>");
    } else {
      // A CDATA section still open at the end tag is closed inside a js comment, mirroring the
      // opening.
      if (vState.inCData) {
        _printer.printText("/*]]>*/</");
      } else if (vState.empty) {
        _printer.printText("></");
      } else {
        _printer.printText("</");
      }
      _printer.printText(vState.rawName);
      _printer.printText('>');
    }
    leaveElementState();
    if (isDocumentState()) {
      _printer.flush();
    }
  }

  @Override
  public void characters (char[] chars, int start, int length) throws SAXException {
    ElementStateJs vState = getElementState();
    try {
      closePrevious(true);
      // The last flag is true in a js context, in text-format strings and inside CDATA. Together
      // with getEntityRef returning null for text format, this decides whether characters are
      // replaced by entities.
      printText(chars, start, length, true, (vState.jsCtx == EJsCtx.js) || (vState.textFormat == ETextFromat.text) || vState.inCData);
    } catch (IOException except) {
      throw new SAXException(except);
    }
  }

  @Override
  protected void charactersIO (CharSequence pText) throws IOException {
    ElementStateJs vState = getElementState();
    closePrevious(true);

    printText(pText, true, (vState.jsCtx == EJsCtx.js) || (vState.textFormat == ETextFromat.text) || vState.inCData);

  }

  /**
   * Cette méthode n'existe pas dans un sérialiseur text. Ignore par défaut.
   */
  @Override
  public void comment (CharSequence text) {

  }

  /**
   * Cette méthode n'existe pas dans un sérialiseur text. Ignore par défaut.
   */
  @Override
  public void comment (char[] chars, int start, int length) {

  }

  /**
   * Cette méthode n'existe pas dans un sérialiseur text. Ignore par défaut.
   */
  @Override
  public void processingInstructionIO (String pTarget, String pCode) throws IOException {
  }

  /**
   * Il n'y a pas d'equivalent dans un sérialiseur text. Ignore par défaut.
   */
  @Override
  public void startCDATA () {

  }

  /**
   * Il n'y a pas d'equivalent dans un sérialiseur texte. Ignore par défaut.
   */
  @Override
  public void endCDATA () {

  }

  protected ElementStateJs closePrevious (boolean pNextIsText) throws IOException {
    ElementStateJs vState = getElementState();

    // The first event outside any element starts the document lazily.
    if (isDocumentState()) {
      if (!_started) {
        startDocument(null);
      }
    } else {
      // A CDATA section stays open across consecutive text events and is closed before the next
      // element.
      if (vState.inCData) {
        if (!pNextIsText) {
          _printer.printText("/*]]>*/");
          vState.inCData = false;
        }
      } else if ((vState.namespaceURI != NS_js) && (vState.rawName != null) && vState.empty) {
        _printer.printText('>');
        vState.empty = false;
      }
    }
    return vState;
  }

  @Override
  protected void serializeElement (Element pElem) throws IOException {
    // TODO
    throw new ScException("TODO");
  }

  protected void printJsKey (String pKey) throws IOException {
    // Pas de clé à écrire
    if (pKey == null) { return; }

    // A bare key is an ASCII letter or underscore followed by \w chars (ASCII letters, digits and
    // underscore). For example, key "ab_1" is written bare as ab_1:, while "a-b" is written quoted
    // as "a-b":. A key starting with a digit such as "1x" is quoted too.
    if (sJsKey.matcher(pKey).matches()) {
      _JsPrinter.printText(pKey);
      _JsPrinter.printText(':');
    } else {
      _JsPrinter.printText('"');
      _StrPrinter.printText(pKey);
      _JsPrinter.printText('"');
      _JsPrinter.printText(':');
    }

  }

  protected static Pattern sJsKey = Pattern.compile("^[a-zA-Z_][\\w]*$");

  protected void setFormat (ElementStateJs pStates, Attributes pAtts) {
    String vFormat = pAtts.getValue(ATT_format);
    if (vFormat != null) {
      // valueOf is case-sensitive, so only exactly "text" or "xhtml" is accepted.
      pStates.textFormat = ETextFromat.valueOf(vFormat);
    } else {
      pStates.textFormat = ETextFromat.text;
    }

  }

  @Override
  protected String getEntityRef (final int ch) {
    // Text format uses no entities at all. A null result leaves the character to the printer's own
    // escaping.
    if (getElementState().textFormat == ETextFromat.text) { return null;

    }
    switch (ch) {

      case '<':
        return "lt";
      case '>':
        return "gt";
      case '&':
        return "amp";
      case '\'':
        return "apos";
      case '"':
        return "quot";
    }
    return null;
  }
}
