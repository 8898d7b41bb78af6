package eu.velvevo.commons.syntax.json;

/**
 * An object that writes itself as one JSON value.
 */
public interface IJsonisable {

  /**
   * Must write exactly one value so that the comma state stays right.
   */
  public void writeJson(IJsonSerializer pJson);
}
