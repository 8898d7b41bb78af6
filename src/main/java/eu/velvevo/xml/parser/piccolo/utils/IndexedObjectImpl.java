package eu.velvevo.xml.parser.piccolo.utils;

/**
 * Default implementation of the {@link IndexedObject} interface.
 */
public final class IndexedObjectImpl implements IndexedObject
{
  /**
   * The int value of this <code>IndexedObjectImpl</code>.
   */
  private int index;

  /**
   * The object value of this <code>IndexedObjectImpl</code>.
   */
  private Object object;

  /**
   * Sole constructor.
   * @param pIndex the int value of this <code>IndexedObjectImpl</code>.
   * @param pObject the object value of this <code>IndexedObjectImpl</code>.
   */
  public IndexedObjectImpl(int pIndex, Object pObject)
  {
    index = pIndex;
    object = pObject;
  }

  /**
   * {@inheritDoc IndexedObject#getIndex()}
   */
  public final int getIndex()
  {
    return index;
  }

  /**
   * {@inheritDoc IndexedObject#setIndex(int)}
   */
  public final void setIndex(int pIndex)
  {
    index = pIndex;
  }

  /**
   * {@inheritDoc IndexedObject#getObject()}
   */
  public final Object getObject()
  {
    return object;
  }

  /**
   * {@inheritDoc IndexedObject#setObject(Object)}
   */
  public final void setObject(Object pObject)
  {
    object = pObject;
  }

  /**
   * {@inheritDoc Object#clone()}
   */
  public final Object clone()
  {
    // Shallow copy: the clone shares the same object reference as this instance.
    return new IndexedObjectImpl(index, object);
  }

  /**
   * {@inheritDoc Object#equals(Object)}
   */
  public final boolean equals(Object o)
  {
    // Any IndexedObject implementation can compare equal, not only IndexedObjectImpl.
    if (o instanceof IndexedObject)
    {
      IndexedObject i = (IndexedObject)o;
      // Both index and object must match; object must be non-null, or this throws
      // NullPointerException.
      return ((index == i.getIndex()) && object.equals(i.getObject()));
    }
    else
    {
      return false;
    }
  }
}
