/*
 * Attaches context messages to exceptions as they travel up the call stack, and publishes them or
 * plain traces to one java.util.logging logger. addMessage and wrapMessage store texts in a weak,
 * synchronized map keyed by the exception object, so an exception that is no longer referenced
 * loses its entry. peekMessage walks the cause chain and joins those texts with the exceptions'
 * own strings. getMessage does the same and then clears the entries of the whole chain, which each
 * publish path for an exception goes through.
 */
package eu.velvevo.commons.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Builds and publishes the log messages of the program to the java.util.logging logger
 * "eu.velvevo".
 */
public class LogMgr {

  public static final Logger sLogger = Logger.getLogger("eu.velvevo");

  /** Messages added to an exception by its callers, until the exception is published or removed. */
  protected static final Map<Throwable, List<String>> sAddedMessages = Collections.synchronizedMap(new WeakHashMap<Throwable, List<String>>());

  /**
   * Holds the text given at construction and the exception it came from, whose stack trace is
   * added only on request.
   */
  protected static class LogMsg implements ILogMsg {
    protected final LogType fType;
    protected final String fText;
    protected final Throwable fException;

    public LogMsg(LogType pType, String pText, Throwable pException) {
      fType = pType;
      fText = pText;
      fException = pException;
    }

    @Override
    public LogType getMsgType() {
      return fType;
    }

    @Override
    public String readAsTextFormat(boolean pWithStack) {
      // Without a stack request or an exception only the text is returned; otherwise the
      // printStackTrace output follows it on a new line.
      if (!pWithStack || fException == null) return fText;
      StringWriter vStack = new StringWriter();
      fException.printStackTrace(new PrintWriter(vStack));
      return fText + "\n" + vStack;
    }

    @Override
    public String toString() {
      return fText;
    }
  }

  public static RuntimeException newException(String pFormat, Object... pArgs) {
    return new ScException(format(pFormat, pArgs));
  }

  /**
   * Wraps pException, unless it is already unchecked, and adds the message to it.
   */
  public static RuntimeException wrapMessage(Throwable pException, String pFormat, Object... pArgs) {
    // An unchecked exception stays the same object, so the messages already added to it stay under
    // the same key; a checked one gets a new ScException, which becomes the key for this message.
    RuntimeException vExc = pException instanceof RuntimeException ? (RuntimeException) pException : new ScException(pException);
    addMessage(vExc, pFormat, pArgs);
    return vExc;
  }

  public static Throwable addMessage(Throwable pException, String pFormat, Object... pArgs) {
    // Messages pile up in call order, one list per exception object.
    sAddedMessages.computeIfAbsent(pException, k -> new ArrayList<String>()).add(format(pFormat, pArgs));
    return pException;
  }

  /**
   * The message of the exception, with the messages added to it or to its causes: the exception is
   * then forgotten.
   */
  public static ILogMsg getMessage(Throwable pException) {
    ILogMsg vMsg = peekMessage(pException);
    removeException(pException);
    return vMsg;
  }

  public static ILogMsg peekMessage(Throwable pException) {
    StringBuilder vBuf = new StringBuilder();
    // Follows getCause until null or until an exception is its own cause. Example: W (message
    // "wrap", cause C), with "open f" then "read f" added, gives "read f", "open f", W's string,
    // then C's added texts and string.
    for (Throwable vExc = pException; vExc != null; vExc = vExc.getCause() == vExc ? null : vExc.getCause()) {
      List<String> vAdded = sAddedMessages.get(vExc);
      if (vAdded != null) {
        synchronized (vAdded) {
          for (int i = vAdded.size() - 1; i >= 0; i--) vBuf.append(vAdded.get(i)).append('\n');
        }
      }
      // An exception's own string is skipped only when it has no message but has a cause, as for a
      // bare wrapper whose cause is printed next.
      if (vExc.getMessage() != null || vExc.getCause() == null) vBuf.append(vExc).append('\n');
    }
    // Trimmed to drop the last newline; the type is always Error.
    return new LogMsg(ILogMsg.LogType.Error, vBuf.toString().trim(), pException);
  }

  public static void removeException(Throwable pException) {
    for (Throwable vExc = pException; vExc != null; vExc = vExc.getCause() == vExc ? null : vExc.getCause()) {
      sAddedMessages.remove(vExc);
    }
  }

  public static void publishException(Throwable pException) {
    publishMessage(getMessage(pException));
  }

  /**
   * Publishes an error that no exception carries.
   */
  public static void publishException(String pMsg) {
    publish(ILogMsg.LogType.Error, pMsg);
  }

  public static void publishException(Throwable pException, String pFormat, Object... pArgs) {
    publishException(pException, pFormat, ILogMsg.LogType.Error, pArgs);
  }

  public static void publishException(Throwable pException, String pFormat, ILogMsg.LogType pType, Object... pArgs) {
    addMessage(pException, pFormat, pArgs);
    ILogMsg vMsg = getMessage(pException);
    publish(pType, vMsg.readAsTextFormat(true));
  }

  public static void publishMessage(ILogMsg pMsg) {
    publish(pMsg.getMsgType(), pMsg.readAsTextFormat(true));
  }

  public static void publishTrace(String pFormat, Object... pArgs) {
    publishTrace(pFormat, ILogMsg.LogType.Info, pArgs);
  }

  public static void publishTrace(String pFormat, ILogMsg.LogType pType, Object... pArgs) {
    publish(pType, format(pFormat, pArgs));
  }

  protected static void publish(ILogMsg.LogType pType, String pText) {
    sLogger.log(toLevel(pType), pText);
  }

  protected static Level toLevel(ILogMsg.LogType pType) {
    switch (pType) {
      case Error:
        return Level.SEVERE;
      case Warning:
        return Level.WARNING;
      case Info:
        return Level.INFO;
      default:
        return Level.FINE;
    }
  }

  protected static String format(String pFormat, Object... pArgs) {
    // With no arguments the format comes back as is, so a plain message with a literal '%' does
    // not go through String.format.
    return pArgs == null || pArgs.length == 0 ? pFormat : String.format(pFormat, pArgs);
  }
}
