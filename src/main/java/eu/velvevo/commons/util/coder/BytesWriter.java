package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.pools.PoolBuffers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Re-Définition de Byte[] Output Stream<br/>
 * Dans le principe de ByteArrayOutputStream, mais avec des optimisations liés à nos besoins :
 * <ul>
 * <li>initialisée par défaut avec un buffer de 64k issu du pool,</li>
 * <li>Possibilité d'écrire des données typées (longueurs dynamiques, chaines, entiers...),</li>
 * <li>Possibilité d'écrire le contenu dans un flux ou un channel en sortie.</li>
 * </ul>
 * <br/>
 */
public class BytesWriter {

  /**
   * @return le nombre d'octets nécessaires pour sérialiser la longueur donnée en argument.
   */
  public static int getBytesForDynLength(int pLength) {
    // Byte count of the 7-bits-per-byte form: 127 = 2^7 - 1 fits in one byte, 16383 = 2^14 - 1 in
    // two, and so on. Any non-negative int fits in five. Negative values return 1, but
    // addAsIntDynLength rejects them.
    if (pLength <= DYNAMICLENGTH_MAX_FOR_1_BYTE) {
      return 1;//il sera sérialisée sur un seul octet
    }
    if (pLength <= DYNAMICLENGTH_MAX_FOR_2_BYTES) {
      return 2; //il sera sérialisée sur deux octets
    }
    if (pLength <= DYNAMICLENGTH_MAX_FOR_3_BYTES) {
      return 3;//il sera sérialisée sur trois octets
    }
    if (pLength <= DYNAMICLENGTH_MAX_FOR_4_BYTES) {
      return 4;//il sera sérialisée sur quatre octets
    }
    return 5;//il sera sérialisée sur cinq octets (ou invalide, puisque int)
  }

  public static final int DYNAMICLENGTH_MAX_FOR_1_BYTE = 127; //0111 1111

  public static final int DYNAMICLENGTH_MAX_FOR_2_BYTES = 16383; //0011 1111 1111 1111

  public static final int DYNAMICLENGTH_MAX_FOR_3_BYTES = 2097151; //0001 1111 1111 1111 1111 1111

  public static final int DYNAMICLENGTH_MAX_FOR_4_BYTES = 268435455; //0000 1111 1111 1111 1111 1111 1111 1111

  /**
   * Buffer contenant les octets du flux.
   */
  protected byte[] fBuffer;

  /**
   * Position actuelle d'écriture dans le flux
   */
  protected int fPosition;

  /**
   * Constructeur par défaut. 64k de Buffer.
   */
  public BytesWriter() {
    fBuffer = PoolBuffers.popBytes64k();
  }

  /**
   * Constructeur utilisant directement le tableau fourni comme buffer, sans allocation.
   */
  public BytesWriter(byte[] pStream) {
    // The caller's array is written in place only until it has to grow. After that, ensureSpaceFor
    // works on a new array and the caller's array stops being updated.
    fBuffer = pStream;
  }

  /**
   * Constructeur avec une capacité initiale.
   */
  public BytesWriter(int pInitialCapacity) {
    // A capacity of 0 still works, because ensureSpaceFor grows to at least the requested size.
    fBuffer = new byte[pInitialCapacity];
  }

  // Setter
  // ------------------------------------------------------------------------------

  /**
   * Ajout d'une longueur dynamique écrite sur un nombre d'octets dépendant de sa valeur ({@link #DYNAMICLENGTH_MAX_FOR_1_BYTE},{@link #DYNAMICLENGTH_MAX_FOR_2_BYTES},{@link #DYNAMICLENGTH_MAX_FOR_3_BYTES},{@link #DYNAMICLENGTH_MAX_FOR_4_BYTES})<br/>
   * Chaque octet porte 7 bits de la longueur (poids faibles en premier), le bit de poids fort indiquant qu'un octet suit.
   * 
   * @param pLength la longueur
   * @see #getBytesForDynLength(int)
   * @see BytesReader#getAsIntDynLength()
   */
  public void addAsIntDynLength(int pLength) {
    // A negative value would skip the loop and write one byte with its high bit set, which a
    // reader would take as a continuation byte.
    if (pLength < 0) {
      throw new IllegalArgumentException("Negative int length : " + pLength); //$NON-NLS-1$
    }
    // Low 7 bits first, each flagged with 128 while more follow. Example: 300 writes 0xAC (300 &
    // 127 = 44, flagged) then 0x02.
    while (pLength > DYNAMICLENGTH_MAX_FOR_1_BYTE) {
      this.write(pLength & 127 | 128);
      pLength >>= 7;
    }
    this.write(pLength);
  }

  /**
   * Ajout d'une longueur dynamique.
   * 
   * @see #addAsIntDynLength(int)
   * @see BytesReader#getAsLongDynLength()
   */
  public void addAsLongDynLength(long pLength) {
    if (pLength < 0) {
      throw new IllegalArgumentException("Negative long length : " + pLength); //$NON-NLS-1$
    }
    // A long needs up to 9 bytes. The int cast keeps the low 7 bits that are then masked.
    while (pLength > DYNAMICLENGTH_MAX_FOR_1_BYTE) {
      this.write((int)pLength & 127 | 128);
      pLength >>= 7;
    }
    this.write((int)pLength);
  }

  /**
   * Ajout d'un tableau d'octet. La longueur sera stockée au préalable.
   * 
   * @param pContent le tableau d'octet complet.
   * @see BytesReader#getAsByteArray()
   */
  public void addAsByteArray(byte[] pContent) {
    // Null and empty both write length 0, so null reads back as an empty array.
    if (pContent == null) {
      addAsIntDynLength(0);
    } else {
      final int vLen = pContent.length;
      addAsIntDynLength(vLen);
      ensureSpaceFor(vLen);
      write(pContent, 0, vLen);
    }
  }

  /**
   * @see BytesReader#getAsByte()
   */
  public void addAsByte(byte pContent) {
    this.write(pContent);
  }

  /**
   * Ajout d'une chaine. Si nulle ou vide, une longueur 0 est écrite. La longueur en octets de la chaine est stockée préalablement.
   * 
   * @see BytesReader#getAsString()
   */
  public void addAsString(CharSequence pContent) {
    // Null and empty both write length 0, so null reads back as an empty string.
    if (pContent == null || pContent.length() == 0) {
      addAsIntDynLength(0);
    } else {
      final int vSizePos = fPosition;// Position de la longueur en octet au tout début.
      // Reserves the length slot for the worst case of 3 bytes per char, so the content can be
      // written first and its real byte count put back afterwards. Example: 50 chars reserve
      // getBytesForDynLength(150) = 2 bytes; if all 50 are ASCII the slot gets 0xB2 0x00, a
      // zero-padded 50 that getAsIntDynLength still reads as 50.
      final int vBytesForSize = getBytesForDynLength(pContent.length() * 3);// Evaluation de la longueur à travers le nombre de caractère possible.
      ensureSpaceFor(vBytesForSize);// Garantie de la place
      fPosition += vBytesForSize;// Décalage actuel pour effectivement écrire le contenu
      writeChars(pContent);// Contenu
      injectIntDynLength(fPosition - vSizePos - vBytesForSize, vBytesForSize, vSizePos);// Longueur corrigée selon ce qui a été écrit en contenu.
    }
  }

  /**
   * @see BytesReader#getAsBoolean()
   */
  public void addAsBoolean(boolean pContent) {
    this.addAsByte((byte)(pContent ? 1 : 0));
  }

  /**
   * @see BytesReader#getAsChar()
   */
  public void addAsChar(char pContent) {
    ensureSpaceFor(2);
    fBuffer[fPosition++] = (byte)((pContent >>> 8) & 0xFF);
    fBuffer[fPosition++] = (byte)(pContent & 0xFF);
  }

  /**
   * @see BytesReader#getAsInteger()
   */
  public void addAsInteger(int pContent) {
    ensureSpaceFor(4);
    fBuffer[fPosition++] = (byte)((pContent >>> 24) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 16) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 8) & 0xFF);
    fBuffer[fPosition++] = (byte)(pContent & 0xFF);
  }

  /**
   * @see BytesReader#getAsLong()
   */
  public void addAsLong(long pContent) {
    ensureSpaceFor(8);
    fBuffer[fPosition++] = (byte)((pContent >>> 56) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 48) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 40) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 32) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 24) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 16) & 0xFF);
    fBuffer[fPosition++] = (byte)((pContent >>> 8) & 0xFF);
    fBuffer[fPosition++] = (byte)(pContent & 0xFF);
  }

  /**
   * @see BytesReader#getAsShort()
   */
  public void addAsShort(short pContent) {
    ensureSpaceFor(2);
    fBuffer[fPosition++] = (byte)((pContent >>> 8) & 0xFF);
    fBuffer[fPosition++] = (byte)(pContent & 0xFF);
  }

  /**
   * Cette méthode réécrit une taille à une position donnée (pOffset) en écrivant <code>pFixedBytes</code> octets à cet emplacement. Si ceci n'était
   * pas possible (la longueur étant trop grande) alors la méthode copie tout le buffer après la zone définie par pOffset et pFixedBytes, se décalage
   * et y écrit la longueur avec un nombre d'octet suffisant.
   * 
   * @param pLength la valeur de la longueur.
   * @param pFixedBytes le nombre d'octets pour écrire cette longueur.
   * @param pOffset la position où effectuer l'écriture.
   * @see BytesReader#getAsIntDynLength()
   */
  public void injectIntDynLength(int pLength, int pFixedBytes, int pOffset) {
    if (pLength < 0) {
      throw new IllegalArgumentException("Negative int length : " + pLength); //$NON-NLS-1$
    }
    long vLen = pLength;
    int vOffset = pOffset;
    // Fills the slot with pFixedBytes - 1 bytes carrying the continuation bit and a last one
    // without it, even when the high groups are zero, so the slot keeps its size whenever the
    // value fits. pFixedBytes must be at least 1.
    for (int i = 1; i < pFixedBytes; i++) {
      fBuffer[vOffset++] = (byte)(vLen | 0x80L);
      vLen >>= 7;
    }
    // The value is too large for the slot. The bytes written after the slot are moved right by
    // vDiff. The recursive call then fits exactly, so the recursion never goes more than one level
    // deep. The slot must lie before fPosition, because the move covers [pOffset + pFixedBytes,
    // fPosition).
    if (vLen > DYNAMICLENGTH_MAX_FOR_1_BYTE) {// Longueur qui n'aura pas de place dans les fixedBytes octets imposé.
      final int vBytesNeeded = getBytesForDynLength(pLength);// Evaluation de la longueur en nombre d'octet
      final int vDiff = vBytesNeeded - pFixedBytes;// nombre d'octets que vont nécessité la longueur de plus par rapport au nombre d'octets imposé.
      // Space is ensured before the copy because growing may replace fBuffer. System.arraycopy
      // handles the overlapping ranges. fPosition moves only after the copy, because the copy
      // length uses its old value.
      ensureSpaceFor(vDiff);// On assure la place nécessaire.
      System.arraycopy(fBuffer, pOffset + pFixedBytes, fBuffer, pOffset + vBytesNeeded, fPosition - pOffset - pFixedBytes);// Nous relocalisons tout le
      // buffer après la zone réservé à la
      // longueur.
      fPosition += vDiff;
      injectIntDynLength(pLength, vBytesNeeded, pOffset);// Maintenant que nous avons de la place, nous faisons appel à injectIntDynLength avec vBytesNeeded comme fixedByte
      // cela activera le return en vLen <= 127.
    } else {
      fBuffer[vOffset] = (byte)vLen;
    }
  }

  /**
   * Injecte un entier à une position donnée.
   * 
   * @see #injectIntDynLength(int, int, int)
   * @see BytesReader#getAsInteger()
   */
  public void injectInteger(int pInt, int pOffset) {
    // Overwrites four bytes in place, in the layout of addAsInteger, without growing the buffer or
    // moving fPosition. The offset must already lie within the buffer.
    fBuffer[pOffset++] = (byte)((pInt >>> 24) & 0xFF);
    fBuffer[pOffset++] = (byte)((pInt >>> 16) & 0xFF);
    fBuffer[pOffset++] = (byte)((pInt >>> 8) & 0xFF);
    fBuffer[pOffset] = (byte)(pInt & 0xFF);
  }

  /**
   * Ecriture de caractères d'une chaîne. Cela ne retient pas la longueur comme {@link #addAsString(CharSequence)}, ce qui permet d'écrire une chaine en
   * plusieurs passe.
   */
  public void writeChars(CharSequence pChars) {
    if ((pChars == null) || (pChars.length() == 0)) {
      return;
    }
    final int len = pChars.length();
    // Reserves one byte per char. Before each char at index i, at least len - i bytes are then
    // free. ASCII therefore writes without a check, and a 2- or 3-byte char only asks for its
    // extra 1 or 2 bytes on top of the remaining chars.
    ensureSpaceFor(len);
    // Each char is encoded on its own, so both halves of a surrogate pair become separate 3-byte
    // sequences, and readChars decodes them back to the same two chars. Example: 0x20AC gives 0xE2
    // 0x82 0xAC, and 0xE9 gives 0xC3 0xA9.
    for (int i = 0; i < len; i++) {
      int c = pChars.charAt(i);
      if (c < 128) {// Simple ASCII
        fBuffer[fPosition++] = (byte)c;
      } else if (c < 2048) {// 2 bytes //00000yyy yyxxxxxx
        ensureSpaceFor(len - i + 1);
        fBuffer[fPosition++] = (byte)(192 | c >> 6); //110yyyyy
        fBuffer[fPosition++] = (byte)(128 | c & 63); //10xxxxxx
      } else { // 3 bytes //zzzzyyyy yyxxxxxx
        ensureSpaceFor(len - i + 2);
        fBuffer[fPosition++] = (byte)(224 | c >> 12); //1110zzzz
        fBuffer[fPosition++] = (byte)(128 | c >> 6 & 63); //10yyyyyy
        fBuffer[fPosition++] = (byte)(128 | c & 63); //10xxxxxx
      }
    }
  }

  /**
   * Ecriture d'une suite d'octets depuis un tableau.
   * 
   * @param pBytes tableau d'où l'on va copier.
   * @param pOffset position dans le tableau d'où l'on va commencer la copie
   * @param pLength nombre d'octets à copier
   */
  public void writeBytes(byte pBytes[], int pOffset, int pLength) {
    this.write(pBytes, pOffset, pLength);
  }

  // Getter
  // ------------------------------------------------------------------------------
  /**
   * Création d'un nouveau tableau d'octet issu du buffer actuel.
   * 
   * @return un nouveau tableau d'octet de la taille du buffer en cours, il ne sera plus lié au {@link BytesWriter}.
   */
  public byte[] toByteArray() {
    final int vPos = fPosition;
    // Copies only the written part, so later writes do not affect the result.
    byte[] vResult = new byte[vPos];
    final byte[] vBuf = fBuffer;
    System.arraycopy(vBuf, 0, vResult, 0, vPos);
    return vResult;
  }

  /**
   * Création d'un nouveau tableau d'octet issu du buffer actuel, d'une taille au moins égale à pMinLength.
   * 
   * @return un tableau d'octet indépendant de cet objet.
   */
  public byte[] toByteArray(int pMinLength) {
    final int vPos = fPosition;
    // Bytes past the written part are left zero.
    byte[] vResult = new byte[Math.max(vPos, pMinLength)];
    final byte[] vBuf = fBuffer;
    System.arraycopy(vBuf, 0, vResult, 0, vPos);
    return vResult;
  }

  /**
   * Ecriture du contenu dans un flux.
   * 
   * @param pOut flux dans lequel on écrit
   */
  public void writeTo(OutputStream pOut) throws IOException { // pOut ne doit pas être null.
    pOut.write(fBuffer, 0, fPosition);
  }

  /**
   * Ecriture du contenu dans un channel.
   * 
   * @param pChannel le channel dans lequel on écrit
   */
  public void writeTo(WritableByteChannel pChannel) throws IOException { // pChannel ne doit pas être null.
    pChannel.write(ByteBuffer.wrap(fBuffer, 0, fPosition));
  }

  /**
   * @return la taille actuelle du flux.
   */
  public int size() {
    return fPosition;
  }

  /**
   * @return la capacité actuelle du flux
   */
  public int capacity() {
    return fBuffer.length;
  }

  /**
   * Remise à zéro de la position dans le flux. Seules les index sont remis à zéro.
   */
  public void reset() {
    // Keeps the buffer and its capacity. Old bytes stay until they are overwritten.
    fPosition = 0;
  }

  /**
   * Libération du buffer utilisé par l'objet. A utiliser quand l'objet ne sera plus réutilisé.
   */
  public void close() {
    // Hands back whatever fBuffer is now, including an array from the caller's constructor or from
    // growth. Later writes throw NullPointerException.
    PoolBuffers.freeBytes(fBuffer);
    fBuffer = null;
  }

  /**
   * Ecriture d'un octet. Une copie du buffer peut avoir lieu.
   * 
   * @param b l'octet à écrire (seuls les 8 bits de poids faible sont retenus)<br/>
   */
  protected void write(int b) {
    ensureSpaceFor(1);
    // Only the low 8 bits of b are kept.
    fBuffer[fPosition++] = (byte)b; // cast sur un octet.
  }

  /**
   * Ecriture d'une suite d'octets. Une copie du buffer peut avoir lieu.
   * 
   * @param pBuffer tableau depuis lequel on va lire
   * @param pOffset position dans le tableau d'où l'on va commencer la copie
   * @param pLength nombre d'octets à copier
   */
  protected void write(byte pBuffer[], int pOffset, int pLength) {
    final int vStartPos = fPosition;
    final int vEndPos = vStartPos + pLength;
    ensureSpaceFor(pLength);
    // Read after ensureSpaceFor, which may have replaced fBuffer.
    final byte[] vBuf = fBuffer;
    System.arraycopy(pBuffer, pOffset, vBuf, vStartPos, pLength);
    fPosition = vEndPos;
  }

  /**
   * Garantit la place pour pLength octets à partir de la position d'écriture, en agrandissant le buffer si nécessaire.
   * 
   * @param pLength nombre d'octets à pouvoir écrire <b>à partir de la position d'écriture</b>.
   */
  protected void ensureSpaceFor(int pLength) {

    if (fBuffer.length < fPosition + pLength) {// * Buffer actuel ne contient plus la plage d'écriture à partir de la position actuelle
      // Doubles the buffer, or takes the exact need when doubling is not enough. Example: length
      // 65536, position 65530 and 10 more bytes give 131072. Only [0, fPosition) is copied. The
      // old array is dropped, not handed back to PoolBuffers.
      byte[] vNewBuf = new byte[Math.max(fBuffer.length << 1, fPosition + pLength)];// * Nouveau buffer qui doit contenir la plage d'écriture
      System.arraycopy(fBuffer, 0, vNewBuf, 0, fPosition);// * Copie de la partie écrite actuelle
      fBuffer = vNewBuf;// * Le nouveau buffer est la référence
    }
  }
}
