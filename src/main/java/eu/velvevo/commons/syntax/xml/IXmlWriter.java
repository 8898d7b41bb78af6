package eu.velvevo.commons.syntax.xml;

/**
 * Writes XML as a stream of calls. A start tag (writeStartTag) takes attributes until it is ended,
 * as an open tag (writeEndOpenTag) or as an empty one (writeEndEmptyTag).
 */
public interface IXmlWriter {

  public void writeHeaderXml(String pEncoding);

  /**
   * Attributes follow. End the tag with writeEndOpenTag or writeEndEmptyTag before writing
   * anything else.
   */
  public void writeStartTag(String pName);

  public void writeAttribute(String pName, String pValue);

  public void writeEndOpenTag();

  public void writeEndEmptyTag();

  /** A start tag with no attribute, ended as an open tag. */
  public void writeOpenTag(String pName);

  public void writeEmptyTag(String pName);

  public void writeCloseTag(String pName);

  /** A text, escaped. */
  public void writeText(String pText);

  /**
   * Closes the target as well.
   */
  public void close();
}
