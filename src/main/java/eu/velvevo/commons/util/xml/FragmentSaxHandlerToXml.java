/*
 * Rebuilds the fragment as XML text: start tags with their attributes, escaped text and end tags.
 * SAX reports namespace declarations before the element that carries them, so startPrefixMapping
 * queues them and xStartElement writes them on that start tag.
 */
package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;

/**
 * Writes the fragment that it reads as XML text in its string builder, with the namespace
 * declarations met in it.
 */
public class FragmentSaxHandlerToXml extends FragmentSaxHandlerBase {

  protected final StringBuilder fBuf = new StringBuilder();

  /** Namespace declarations to write on the next start tag. */
  protected final StringBuilder fPrefixes = new StringBuilder();

  public StringBuilder getStringBuilder() {
    return fBuf;
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) {
    // An empty prefix is the default namespace, e.g. ("", "u") gives xmlns="u".
    fPrefixes.append(pPrefix.isEmpty() ? " xmlns" : " xmlns:" + pPrefix).append("=\"").append(xEscape(pUri)).append('"');
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    fBuf.append('<').append(pQName).append(fPrefixes);
    // Cleared so the declarations go only on the element that made them.
    fPrefixes.setLength(0);
    for (int i = 0; i < pAttributes.getLength(); i++) fBuf.append(' ').append(pAttributes.getQName(i)).append("=\"").append(xEscape(pAttributes.getValue(i))).append('"');
    fBuf.append('>');
    return true;
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    fBuf.append("</").append(pQName).append('>');
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    fBuf.append(xEscape(new String(pCh, pStart, pLength)));
  }

  protected String xEscape(String pText) {
    // "&" is replaced first so the entities written by the later replacements are not escaped
    // again.
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
