/*
 * Shows a slice of a char array as a CharSequence without copying it; subSequence returns another
 * view of the same array, and only toString copies.
 */
package eu.velvevo.commons.util.lang;

/**
 * A char sequence over a part of a char array, without copy.
 */
public class CharSeq implements CharSequence {

  protected final char[] fChars;
  protected final int fOffset;
  protected final int fLength;

  public CharSeq(char[] pChars, int pOffset, int pLength) {
    fChars = pChars;
    fOffset = pOffset;
    fLength = pLength;
  }

  @Override
  public int length() {
    return fLength;
  }

  @Override
  public char charAt(int pIndex) {
    // Bounds are checked against the slice, not the array: offset 2, length 3 maps indices 0 to 2
    // onto array cells 2 to 4.
    if (pIndex < 0 || pIndex >= fLength) throw new IndexOutOfBoundsException(pIndex);
    return fChars[fOffset + pIndex];
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    if (pStart < 0 || pEnd > fLength || pStart > pEnd) throw new IndexOutOfBoundsException();
    // Offsets add up: subSequence(1, 3) of that view reads array cells 3 and 4.
    return new CharSeq(fChars, fOffset + pStart, pEnd - pStart);
  }

  @Override
  public String toString() {
    return new String(fChars, fOffset, fLength);
  }
}
