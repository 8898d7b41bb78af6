package eu.velvevo.xml.parser.piccolo.utils;

/**
 * This interface allows to store an object value, along with an int value.
 *
 */
public  interface IndexedObject
{
  /**
   * This method returns the int value of this <code>IndexedObject</code>.
   * @return an int value.
   */
  int getIndex();

  /**
   * This method sets the int value of this <code>IndexedObject</code>.
   * @param index the new int value.
   */
  void setIndex(int index);

  /**
   * This method returns the object value of this <code>IndexedObject</code>.
   * @return the object value.
   */
  Object getObject();

  /**
   * This method sets the object value of this <code>IndexedObject</code>.
   * @param object the new object value.
   */
  void setObject(Object object);
}
