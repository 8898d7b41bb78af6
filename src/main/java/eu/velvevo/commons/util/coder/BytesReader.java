package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.util.lang.CharSeq;
import eu.velvevo.commons.util.lang.ScException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lecteur d'octets<br/>
 * Assure la lecture de données (byte[], boolean, char, byte, short, int, long) depuis un buffer, souvent provenant d'un
 * précédent {@link BytesWriter}.<br/>
 * <ul>
 * <li><code>nnnn</code> = taille de la chaine en octet, si présent.</li>
 * <li><code>xxx</code> = n°&nbsp;x octet de la taille en cas de taille dynamique.</li>
 * </ul>
 * <br/>
 * 
 * @see BytesWriter
 */
public class BytesReader {
  /**
   * Buffer contenant les données
   */
  protected byte[] fBuffer;

  /**
   * Position de lecture
   */
  protected int fPosition = 0;

  public static int readInteger(InputStream pIn) throws IOException {
    int b1 = pIn.read();
    int b2 = pIn.read();
    int b3 = pIn.read();
    int b4 = pIn.read();
    if (b4 == -1) {
      throw new ScException("End of file!");
    }
    // Big-endian, the layout of addAsInteger. b1 needs no mask since read() returns 0..255 or -1.
    // Checking only b4 for end of stream is enough when the stream keeps returning -1 once it has
    // ended.
    return ((b1 << 24) | (0xff & b2) << 16 | (0xff & b3) << 8 | 0xff & b4);
  }

  /**
   * @param pBuffer le buffer à lire (position à 0).
   */
  public BytesReader(byte[] pBuffer) {
    setSource(pBuffer);
  }

  /**
   * @param pBuffer le buffer à lire.
   * @param pPosition la position de lecture.
   */
  public BytesReader(byte[] pBuffer, int pPosition) {
    setSource(pBuffer, pPosition);
  }

  // Getter
  // ------------------------------------------------------------------------------
  /**
   * @return la longueur du tableau d'octet, suivit des octets eux-mêmes. La position de lecture avance en fonction.
   * @see BytesWriter#addAsByteArray(byte[])
   */
  public byte[] getAsByteArray() {
    // A null or empty array written by addAsByteArray comes back as an empty array.
    int vSize = getAsIntDynLength();
    byte[] vResult = new byte[vSize];
    System.arraycopy(fBuffer, fPosition, vResult, 0, vSize);
    fPosition += vSize;
    return vResult;
  }

  /**
   * @see BytesWriter#addAsString(CharSequence)
   */
  public String getAsString() {
    return readString(getAsIntDynLength());
  }

  /**
   * @see BytesWriter#addAsString(CharSequence)
   */
  public CharSequence getAsCharSeq() {
    return readCharSeq(getAsIntDynLength());
  }

  /**
   * @return le booléen en cours de lecture dans le flux.
   */
  public boolean getAsBoolean() {
    // Only the byte 1 reads as true. Any other value reads as false.
    return fBuffer[fPosition++] == (byte)1;
  }

  /**
   * @return le caractère en cours de lecture dans le flux.
   */
  public char getAsChar() {
    // The left operand is read first, so the high byte comes first. The cast to char drops the
    // sign bits of the unmasked first byte.
    return (char)((fBuffer[fPosition++] << 8) + ((fBuffer[fPosition++]) & 0xFF));
  }

  /**
   * @return l'octet en cours de lecture dans le flux.
   */
  public byte getAsByte() {
    return fBuffer[fPosition++];
  }

  /**
   * @return le court en cours de lecture dans le flux.
   */
  public short getAsShort() {
    // As in getAsChar, the cast to short drops the sign extension of the first byte.
    return (short)((fBuffer[fPosition++] << 8) | (fBuffer[fPosition++] & 0xFF));
  }

  /**
   * @return l'entier en cours de lecture dans le flux.
   */
  public int getAsInteger() {
    // The first byte is left unmasked because shifting by 24 pushes its sign extension out of the
    // int.
    return ((fBuffer[fPosition++] << 24) | ((0xff & fBuffer[fPosition++]) << 16) | ((0xff & fBuffer[fPosition++]) << 8) | 0xff & fBuffer[fPosition++]);
  }

  /**
   * @return le long en cours de lecture dans le flux.
   */
  public long getAsLong() {
    // The first five bytes are widened to long before shifting. The last three stay in int shifts,
    // which never reach the sign bit.
    return (((long)(0xff & fBuffer[fPosition++])) << 56) | (((long)(0xff & fBuffer[fPosition++])) << 48) | (((long)(0xff & fBuffer[fPosition++])) << 40)
      | (((long)(0xff & fBuffer[fPosition++])) << 32) | (((long)(0xff & fBuffer[fPosition++])) << 24) | (((0xff & fBuffer[fPosition++])) << 16) | (((0xff & fBuffer[fPosition++])) << 8)
      | (0xff & fBuffer[fPosition++]);
  }

  /**
   * @return l'entier en cours de lecture dans le flux.
   */
  public int getAsIntDynLength() {
    // Reads the 7-bit groups written by addAsIntDynLength, low group first, where a set high bit
    // means another byte follows. Example: 0xAC 0x02 gives 44 | (2 << 7) = 300. Zero-padded slots
    // from injectIntDynLength such as 0xB2 0x00 read as 50.
    byte vCurrent = fBuffer[fPosition++];
    if ((vCurrent & 128) == 0) { // n'a pas de continuation
      return vCurrent;
    } else {
      int vResult = vCurrent & 127;
      vCurrent = fBuffer[fPosition++];
      int vShift = 7;
      for (; (vCurrent & 128) == 128; vShift += 7) {
        vResult |= (vCurrent & 127) << vShift;
        vCurrent = fBuffer[fPosition++];
      }
      return vResult |= (vCurrent & 127) << vShift;
    }
  }

  /**
   * @return le long en cours de lecture dans le flux.
   */
  public long getAsLongDynLength() {
    byte vCurrent = fBuffer[fPosition++];
    // Same byte format as getAsIntDynLength, accumulated in a long so that groups past bit 31 are
    // kept.
    if ((vCurrent & 128L) == 0) { // n'a pas de continuation
      return vCurrent;
    } else {
      long vResult = vCurrent & 127L;
      vCurrent = fBuffer[fPosition++];
      int vShift = 7;
      for (; (vCurrent & 128L) == 128; vShift += 7) {
        vResult |= (vCurrent & 127L) << vShift;
        vCurrent = fBuffer[fPosition++];
      }
      return vResult |= (vCurrent & 127L) << vShift;
    }
  }

  /**
   * @param pByteLen la taille en octet de la chaine.
   * @return la chaine en cours de lecture dans le flux.
   */
  public CharSequence readCharSeq(int pByteLen) {
    if (pByteLen == 0) {
      return ""; //$NON-NLS-1$
    }
    // Every char takes at least one byte, so pByteLen chars are always enough room. The returned
    // count trims the unused tail.
    final char[] vChars = new char[pByteLen];
    return new CharSeq(vChars, 0, readChars(pByteLen, vChars));
  }

  /**
   * @param pByteLen la taille en octet de la chaine.
   * @return la chaine en cours de lecture dans le flux.
   */
  public String readString(int pByteLen) {
    if (pByteLen == 0) {
      return ""; //$NON-NLS-1$
    }
    // Sized by bytes as in readCharSeq. Only the decoded count is kept.
    final char[] vChars = new char[pByteLen];
    return new String(vChars, 0, readChars(pByteLen, vChars));
  }

  /**
   * @param pByteLen La taille de la chaine en octets, ie le nombre d'octets à lire dans le buffer pour décoder la chaine. Les octets n'étant pas
   *          nécessairement associés 1 à 1 à des caractères.
   * @param pOutput Le tableau de char dans lequel stocker les caractères produits.
   * @return le nombre de caractères effectivement présents dans pOutput.
   */
  public int readChars(int pByteLen, char[] pOutput) {
    int vOutPos = 0;
    // pByteLen counts bytes, not chars. It must end on a whole sequence, since continuation bytes
    // are read inside the switch without checking vBytesEnd.
    final int vBytesEnd = fPosition + pByteLen;
    while (fPosition < vBytesEnd) {
      final int b = fBuffer[fPosition++] & 0xff;
      // The top three bits select the form written by writeChars: 110 starts a two-byte char, 111
      // a three-byte char, and anything else is one byte with its high bit dropped. Example: 0xC3
      // 0xA9 gives (3 << 6) | 0x29 = 0xE9.
      switch (b >>> 5) {
        case 6 : {
          final int y = b & 0x1f;
          final int x = fBuffer[fPosition++] & 0x3f;
          pOutput[vOutPos++] = (char)((y << 6) | x);
          break;
        }
        case 7 : {
          final int z = b & 0x0f;
          final int y = fBuffer[fPosition++] & 0x3f;
          final int x = fBuffer[fPosition++] & 0x3f;
          pOutput[vOutPos++] = (char)((z << 12) | (y << 6) | x);
          break;
        }
        default : {
          pOutput[vOutPos++] = (char)(b & 0x7f);
          break;
        }
      }
    }
    return vOutPos;
  }

  /**
   * @see #getAsByteArray()
   */
  public byte[] readByteArray(int pSize) {
    byte[] vResult = new byte[pSize];
    System.arraycopy(fBuffer, fPosition, vResult, 0, pSize);
    fPosition += pSize;
    return vResult;
  }

  /**
   * @return l'octet en cours dans le flux sans avancer la lecture.
   */
  public byte peek() {
    return fBuffer[fPosition];
  }

  /**
   * Saute une chaine. La position de lecture avance en fonction.
   * 
   * @see #getAsString()
   */
  public void skipString() {
    // The prefix is the encoded byte count, not the char count, so the string is skipped without
    // decoding.
    int vSize = getAsIntDynLength();
    fPosition += vSize;
  }

  /**
   * Saute un octet. La position de lecture avance en fonction.
   * 
   * @see BytesWriter#addAsBoolean(boolean)
   */
  public void skipBoolean() {
    fPosition++;
  }

  /**
   * Saute un octet. La position de lecture avance en fonction.
   * 
   * @see BytesWriter#addAsByte(byte)
   */
  public void skipByte() {
    fPosition++;
  }

  /**
   * Saute un court. La position de lecture avance en fonction.
   * 
   * @see BytesWriter#addAsShort(short)
   */
  public void skipShort() {
    fPosition += 2;
  }

  /**
   * Saute un entier. La position de lecture avance en fonction.
   * 
   * @see BytesWriter#addAsInteger(int)
   */
  public void skipInteger() {
    fPosition += 4;
  }

  /**
   * Saute un long. La position de lecture avance en fonction.
   * 
   * @see BytesWriter#addAsLong(long)
   */
  public void skipLong() {
    fPosition += 8;
  }

  /**
   * Saute un entier. La position de lecture avance en fonction. Le saut impose de lire les octets un à un jusqu'au dernier (sans bit de
   * continuation).
   */
  public void skipIntDynLength() {
    // Stops after the first byte whose high bit is clear.
    while ((fBuffer[fPosition++] & 128) == 128) {
      ;
    }
  }

  /**
   * Saute un long. Cf remarque sur la méthode {@link #skipIntDynLength()}
   */
  public void skipLongDynLength() {
    // Int and long dynamic lengths share one byte format, so the same skip works for both.
    skipIntDynLength();
  }

  /**
   * Libération des ressources utilisées.
   */
  public void close() {
    // After close, every read throws NullPointerException until setSource supplies a new buffer.
    fBuffer = null;
  }

  /**
   * @return le buffer actuel.
   */
  public byte[] getUnderlyingBuffer() {
    return fBuffer;
  }

  /**
   * Changement de buffer.
   */
  public void setSource(byte[] pBuffer) {
    fBuffer = pBuffer;
    fPosition = 0;
  }

  /**
   * Changement de buffer.
   */
  public void setSource(byte[] pBuffer, int pPosition) {
    fBuffer = pBuffer;
    // No range check. A position past the end fails only at the next read, with
    // ArrayIndexOutOfBoundsException.
    fPosition = pPosition;
  }

  /**
   * @return la position courante de lecture.
   */
  public int getPosition() {
    return fPosition;
  }

  /**
   * Déplace la position de lecture.
   */
  public void setPosition(int pPosition) {
    fPosition = pPosition;
  }
}
