package eu.velvevo.commons.log;

/**
 * An error message that no exception carries.
 */
public class LogMsg extends LogMgr.LogMsg {

  public LogMsg(String pText) {
    // An Error with no exception, so no stack trace is ever added.
    super(ILogMsg.LogType.Error, pText, null);
  }
}
