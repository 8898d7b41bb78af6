/*
 * Holds a name and an enabled flag fixed at construction; when enabled it publishes messages
 * prefixed by "[name] " at FINE or SEVERE through LogMgr, and drops them otherwise.
 */
package eu.velvevo.commons.log;

/**
 * A named switch for debug traces, published through LogMgr.
 */
public class TracePoint {

  protected final String fName;

  protected final boolean fEnabled;

  public TracePoint(String pName, boolean pEnabled) {
    fName = pName;
    fEnabled = pEnabled;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  public void publishDebug(String pMsg) {
    if (fEnabled) LogMgr.publishTrace("[" + fName + "] " + pMsg, ILogMsg.LogType.Debug);
  }

  public void publishError(String pMsg) {
    if (fEnabled) LogMgr.publishTrace("[" + fName + "] " + pMsg, ILogMsg.LogType.Error);
  }
}
