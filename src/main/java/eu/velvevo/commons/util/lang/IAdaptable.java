package eu.velvevo.commons.util.lang;

/**
 * Callers check the result for null before using it.
 */
public interface IAdaptable {

  /**
   * @return this object seen as pInterface, or null.
   */
  public <T> T getAdapted(Class<T> pInterface);
}
