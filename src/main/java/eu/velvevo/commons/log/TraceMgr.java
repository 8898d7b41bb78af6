package eu.velvevo.commons.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the trace points. A trace point is enabled by its default, or by the system property
 * "trace.&lt;name&gt;".
 */
public class TraceMgr {

  protected static final Map<String, TracePoint> sTracePoints = new ConcurrentHashMap<String, TracePoint>();

  /**
   * A trace point disabled by default.
   */
  public static TracePoint register(String pName) {
    return register(pName, null, false);
  }

  /**
   * @param pDesc a description of the trace point, may be null.
   */
  public static TracePoint register(String pName, String pDesc, boolean pDefaultEnabled) {
    String vProp = System.getProperty("trace." + pName);
    // The first registration of a name wins; a later call with another default gets the existing
    // point. The property is read once, and only "true" in any case enables it.
    return sTracePoints.computeIfAbsent(pName, k -> new TracePoint(k, vProp != null ? Boolean.parseBoolean(vProp) : pDefaultEnabled));
  }
}
