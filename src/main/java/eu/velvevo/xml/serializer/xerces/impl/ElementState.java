package eu.velvevo.xml.serializer.xerces.impl;

/**
 * The state of an element being written by XMLSerializer, in place of xerces'
 * org.apache.xml.serialize.ElementState (whose serializer keeps its states private), with
 * jsEscapeCData in addition.
 */
public class ElementState {

  /**
   * Whitespace is written as it is, even when indenting (xml:space="preserve").
   */
  public boolean preserveSpace;
  /**
   * Nothing is written in the element yet: its start tag is still open.
   */
  public boolean empty;
  /**
   * The last thing written in it is an element, or a comment or PI: when indenting, the next
   * element or end tag starts a new line.
   */
  public boolean afterElement;
  /**
   * Set after a comment or PI. For line breaks it acts as afterElement does, and the next child or
   * end tag clears it.
   */
  public boolean afterComment;
  /**
   * A CDATA section is open, to be closed with "]]>", inside a JavaScript comment when
   * jsEscapeCData. XMLSerializer writes each CDATA section whole, so it leaves both false.
   */
  public boolean inCData;
  public boolean jsEscapeCData;
}
