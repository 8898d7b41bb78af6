package eu.velvevo.xml.parser.piccolo.utils;

import java.io.CharConversionException;

/**
 * This interface describes a charset decoder.
 */
public  interface CharsetDecoder
{
  /**
   * Returns the minimum number of bytes required to represent a character.
   * @return the minimum number of bytes per character
   */
  int minBytesPerChar();

  /**
   * Returns the maximum number of bytes required to represent a character.
   * @return the maximum number of bytes required to represent a character.
   */
  int maxBytesPerChar();

  /**
   * <p>Converts a byte array to a character array.</p>
   *
   * @param bb the byte buffer to convert
   * @param boff the starting offset in the byte buffer
   * @param count the number of bytes to convert
   * @param cb the character buffer
   * @param coff the starting offset in the character buffer
   * @param cnt_ret an array receiving the conversion counts
   * @exception CharConversionException if a conversion error occurs
   */
  void decode(byte[] bb, int boff, int count, char[] cb, int coff, int cnt, int [] cnt_ret) throws CharConversionException;

 /**
    * Returns a decoder for this <code>CharsetDecoder</code>.
   * @return a {@link CharsetDecoder}
   */
  CharsetDecoder newCharsetDecoder();

  /**
   * Reset the converter to its original state.
   */
  void reset();
}
