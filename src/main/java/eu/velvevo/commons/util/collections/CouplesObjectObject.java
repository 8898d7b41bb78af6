package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered couples (key, value); a key may come several times.
 */
public class CouplesObjectObject<K, V> {

  /**
   * fKeys and fValues always have the same length: index i of both is one couple.
   */
  protected final List<K> fKeys = new ArrayList<K>();

  protected final List<V> fValues = new ArrayList<V>();

  public void add(K pKey, V pValue) {
    fKeys.add(pKey);
    fValues.add(pValue);
  }

  public int size() {
    return fKeys.size();
  }

  public K getKeyByIndex(int pIndex) {
    return fKeys.get(pIndex);
  }

  public V getValueByIndex(int pIndex) {
    return fValues.get(pIndex);
  }

  /**
   * @return the values of the key, in their order, as an array of the type of the values.
   */
  @SuppressWarnings("unchecked")
  public V[] getValuesByKey(K pKey) {
    List<V> vValues = new ArrayList<V>();
    for (int i = 0; i < fKeys.size(); i++) {
      // A null key matches only null keys.
      if (pKey == null ? fKeys.get(i) == null : pKey.equals(fKeys.get(i))) vValues.add(fValues.get(i));
    }
    // The array type is the runtime class of the first value; no match gives an empty Object
    // array. A later value not of that class makes toArray throw ArrayStoreException.
    Class<?> vType = vValues.isEmpty() || vValues.get(0) == null ? Object.class : vValues.get(0).getClass();
    return vValues.toArray((V[]) java.lang.reflect.Array.newInstance(vType, vValues.size()));
  }
}
