/*
 * Joins the SAX content and lexical handler callbacks in one type, and adds comment and characters
 * overloads that take a CharSequence instead of a char array with offset and length.
 */
package eu.velvevo.xml.serializer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public interface ISerializerHandler extends ContentHandler, LexicalHandler {
	public void comment(CharSequence ch) throws SAXException;
	public void characters(CharSequence ch) throws SAXException;
}
