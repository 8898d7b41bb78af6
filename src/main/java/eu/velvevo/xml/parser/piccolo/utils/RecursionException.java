/*
 * Checked exception, not a runtime one, built with or without a detail message.
 */
package eu.velvevo.xml.parser.piccolo.utils;

public class RecursionException extends Exception
{
  public RecursionException(String msg)
  {
    super(msg);
  }

  public RecursionException()
  {
    super();
  }
}
