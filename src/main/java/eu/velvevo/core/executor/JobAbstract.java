/*
 * Base job with no signature, properties, default options or adapters. setContext, which the
 * executor's wrapper calls before each run, stores the session and environment that subclasses
 * then use.
 */
package eu.velvevo.core.executor;

import eu.velvevo.core.universe.IUniverse;

import java.util.Map;

public abstract class JobAbstract implements IJob {
  protected IJobSession               fJobSession;
  protected Map<String, ? extends Object> fEnv;

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public String getJobSgn() {
    return null;
  }

  @Override
  public Map<String, Object> getProps() {
    return null;
  }

  @Override
  public void setContext(IJobSession pJobSession, Map<String, ? extends Object> pEnv) {
    fJobSession = pJobSession;
    fEnv = pEnv;
  }

  @Override
  public Map<String, Object> getDefaultExecOptions() {
    return null;
  }

  /**
   * Reads the universe from the environment under "ScUniverse"; calling it before setContext
   * leaves fEnv null and throws NullPointerException.
   */
  public IUniverse getUniverse() {
    return (IUniverse) fEnv.get("ScUniverse");
  }

}
