package eu.velvevo.commons.util.collections;

/**
 * A condition on an object.
 */
public interface IPredicate<T> {

  public boolean match(T pObject);
}
