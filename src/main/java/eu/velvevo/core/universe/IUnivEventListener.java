package eu.velvevo.core.universe;

/**
 * Listens to the events of a universe, such as "beforeStopServices".
 */
public interface IUnivEventListener {

  /**
   * pOptions carries data specific to the event; it may be empty.
   */
  public void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions);
}
