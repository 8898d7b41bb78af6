package eu.velvevo.commons.log;

/**
 * A message built from an exception and the messages added to it on its way up.
 */
public interface ILogMsg {

  public static enum LogType {
    Error, Warning, Info, Debug
  }

  /**
   * The type under which the message is published, mapped to a logging Level.
   */
  public LogType getMsgType();

  /**
   * @param pWithStack adds the stack trace of the first exception.
   */
  public String readAsTextFormat(boolean pWithStack);
}
