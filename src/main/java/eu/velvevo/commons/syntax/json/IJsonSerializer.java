package eu.velvevo.commons.syntax.json;

/**
 * Writes JSON as a stream of calls. Keys and values are separated as needed.
 */
public interface IJsonSerializer {

  /**
   * Each entry is a key followed by one value, then endObject.
   */
  public IJsonSerializer startObject();

  public IJsonSerializer endObject();

  public IJsonSerializer startArray();

  public IJsonSerializer endArray();

  /**
   * Must be followed by exactly one value.
   */
  public IJsonSerializer key(String pKey);

  /**
   * Writes null, strings, numbers, booleans, enums, maps, collections, arrays and IJsonisable
   * objects; any other object as its string.
   */
  public IJsonSerializer val(Object pValue);

  /**
   * Writes a collection or an array (null as null).
   */
  public IJsonSerializer valArray(Object pArray);

  public IJsonSerializer valString(String pValue);

  public IJsonSerializer valNumber(long pValue);

  public IJsonSerializer valBoolean(boolean pValue);

  public Appendable getAppendable();
}
