package eu.velvevo.commons.initapp;

/**
 * A version such as "3.3.1": numbers separated by dots, compared number by number, a missing
 * number counting as 0 ("1.0" equals "1.0.0").
 */
public class ScVersion implements Comparable<ScVersion> {

  protected final String fVersion;

  protected final int[] fNumbers;

  public ScVersion(String pVersion) {
    fVersion = pVersion;
    // split drops trailing empty parts, so "1.2." reads as "1.2"; "", "1..2" or "1.2-b" throw
    // NumberFormatException.
    String[] vParts = pVersion.split("\\.");
    fNumbers = new int[vParts.length];
    for (int i = 0; i < vParts.length; i++) fNumbers[i] = Integer.parseInt(vParts[i]);
  }

  /**
   * A version has no setter, so locking it leaves it as it is.
   */
  public ScVersion lock() {
    return this;
  }

  /**
   * @param pMaxVersion the highest version allowed, null for no bound.
   * @param pMinVersion the lowest version allowed, null for no bound.
   */
  public boolean isContainedIn(ScVersion pMaxVersion, ScVersion pMinVersion) {
    // Both bounds are inclusive.
    return (pMaxVersion == null || compareTo(pMaxVersion) <= 0) && (pMinVersion == null || compareTo(pMinVersion) >= 0);
  }

  @Override
  public int compareTo(ScVersion pOther) {
    // Missing numbers count as 0, so "1.0" and "1.0.0" compare equal though toString differs.
    for (int i = 0; i < Math.max(fNumbers.length, pOther.fNumbers.length); i++) {
      int vDiff = Integer.compare(i < fNumbers.length ? fNumbers[i] : 0, i < pOther.fNumbers.length ? pOther.fNumbers[i] : 0);
      if (vDiff != 0) return vDiff;
    }
    return 0;
  }

  @Override
  public String toString() {
    return fVersion;
  }
}
