package eu.velvevo.commons.util.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A bag that can be changed while it is browsed: readers take a frozen copy, rebuilt only after a
 * change.
 */
public class SecuredBag<T> {

  protected final List<T> fItems = new ArrayList<T>();

  /**
   * Null means the copy is out of date; an empty bag starts with an empty list.
   */
  protected volatile List<T> fFrozen = Collections.emptyList();

  public synchronized void add(T pItem) {
    fItems.add(pItem);
    // Any change drops the copy; the next reader rebuilds it.
    fFrozen = null;
  }

  public synchronized boolean remove(T pItem) {
    boolean vRemoved = fItems.remove(pItem);
    if (vRemoved) fFrozen = null;
    return vRemoved;
  }

  public List<T> asFrozenList() {
    // The volatile field is read once, so a change setting it to null between the check and the
    // return cannot make this return null.
    List<T> vFrozen = fFrozen;
    if (vFrozen != null) return vFrozen;
    synchronized (this) {
      // Checked again under the lock, as another reader may have rebuilt it meanwhile. Lists
      // already handed out keep their content.
      if (fFrozen == null) fFrozen = Collections.unmodifiableList(new ArrayList<T>(fItems));
      return fFrozen;
    }
  }
}
