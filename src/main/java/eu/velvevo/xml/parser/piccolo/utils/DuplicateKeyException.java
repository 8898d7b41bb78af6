/*
 * Checked exception for a duplicate key, built with or without a detail message.
 */
package eu.velvevo.xml.parser.piccolo.utils;

public class DuplicateKeyException extends Exception
{
  public DuplicateKeyException()
  {
    super();
  }

  public DuplicateKeyException(String msg)
  {
    super(msg);
  }
}
