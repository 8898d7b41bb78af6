package eu.velvevo.xml.parser.piccolo.utils;

import java.io.CharConversionException;

/**
 * Being a CharConversionException, it fits the throws clause of CharsetDecoder.decode.
 */
public class IllegalCharException extends CharConversionException
{
  /**
   * The line of the illegal <code>char</code>.
   */
  protected int line;

  /**
   * The column of the illegal <code>char</code>.
   */
  protected int column;

  /**
   * Sole constructor.
   * @param msg the detail message
   */
  public IllegalCharException(String msg)
  {
    super(msg);
  }
}
