package eu.velvevo.commons.util.collections;

import java.util.ArrayList;

/**
 * Combinations of predicates.
 */
public class PredicateUtils {

  /**
   * True when one of its predicates is true (false when it has none).
   */
  public static class PredicateOr<T> extends ArrayList<IPredicate<T>> implements IPredicate<T> {

    @Override
    public boolean match(T pObject) {
      // Stops at the first true predicate; later ones are not called.
      for (IPredicate<T> vPredicate : this) {
        if (vPredicate.match(pObject)) return true;
      }
      return false;
    }
  }

  /**
   * @param pFirst may be null: pSecond is then returned as it is.
   * @return pFirst or pSecond; an existing PredicateOr in pFirst gets pSecond added.
   */
  public static <T> IPredicate<T> or(IPredicate<T> pFirst, IPredicate<T> pSecond) {
    if (pFirst == null) return pSecond;
    // Exact class: a subclass of PredicateOr is wrapped, not added to. Adding changes pFirst
    // itself, so every holder of it sees pSecond too.
    if (pFirst.getClass() == PredicateOr.class) {
      ((PredicateOr<T>) pFirst).add(pSecond);
      return pFirst;
    }
    PredicateOr<T> vOr = new PredicateOr<T>();
    vOr.add(pFirst);
    vOr.add(pSecond);
    return vOr;
  }
}
