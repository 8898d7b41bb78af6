/*
 * Checked IOException subtype with an optional detail message, so existing IOException handlers
 * also catch it.
 */
package eu.velvevo.xml.parser.piccolo.utils;

import java.io.IOException;

public class FileFormatException extends IOException
{
  public FileFormatException()
  {
    super();
  }

  public FileFormatException(String msg)
  {
    super(msg);
  }
}
