package eu.velvevo.transform.flash.parser;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Classe qui gère la lecture au format AMF
 *
 */
public class AmfReader {

  /**
   * Contexte de décodage des fichiers Flash
   */
  private FSCoder fCoder;

  /**
   * Position dans le contexte de décodage à partir de laquelle on va commencer le décodage
   */
  private int fStart;

  /**
   * Nombre maximum d'octets aloués à la structure de données décodée par l'AMFReader
   */
  private int fLength;

  /**
   * Constructeur de l'AMFReader
   * @param coder Contexte de décodage des fichiers Flash
   * @param length Nombre maximum d'octets aloués à la structure de données décodée
   */
  public AmfReader(FSCoder coder, int length) {
    fCoder = coder;
    fLength = length;
    // The length limit is measured from the coder position at construction, not from the start of
    // the data.
    fStart = coder.getPointer();
  }

  /**
   * Décode les données contenues dans le contexte
   * @return Renvoie l'objet décodé
   * @throws Exception Renvoie une exception si la taille demandée pour le décodage dépasse la taille maximum allouée ou si le type d'objet est inconnu
   */
  public Object readData() throws Exception {
    // vérifie le respect de la contrainte de longueur
    if ((fCoder.getPointer() - fStart) / 8 > fLength) {
      // The pointer difference is divided by 8, so the pointer is taken as a bit position. The
      // check runs only before each value, so one value may still read past fLength.
      throw new ScException("AMF overflow");
    }

    // A one-byte marker selects the decoder. Markers 5 and 6 both give null and read no payload.
    int type = (int) (fCoder.readWord(1, false));
    switch (type) {
      case 0:
        return readDouble();
      case 1:
        return readBoolean();
      case 2:
        return readString();
      case 3:
        return readObject();
      case 5:
        return null;
      case 6:
        return null;
      case 8:
        return readMixedArray();
      case 10:
        return readArray();
      case 11:
        return readDate();
      case 12:
        return readLongString();
      default:
        throw new ScException("Unsupported AMF Type");
    }
  }

  /**
   * Décode un booléen
   * @return renvoie l'objet Boolean correspondant à la donnée décodée
   */
  public Boolean readBoolean() {
    // Any byte other than 1 reads as false.
    return new Boolean(fCoder.readWord(1, false) == 1);
  }

  /**
   * Décode un entier court (sur 2 octets)
   * @return renvoie l'objet Integer correspondant à la donnée décodée
   */
  public Integer readInt() {
    return new Integer((int) fCoder.readWord(2, false));
  }

  /**
   * Décode un entier long (sur 4 octets)
   * @return renvoie l'objet Integer correspondant à la donnée décodée
   */
  public Integer readLong() {
    // The 4-byte unsigned word is cast to int, so values above Integer.MAX_VALUE become negative.
    return new Integer((int) fCoder.readWord(4, false));
  }

  /**
   * Décode un double
   * @return renvoie l'objet Double correspondant à la donnée décodée
   */
  public Double readDouble() {
    return new Double(fCoder.readDouble());
  }

  /**
   * Décode une chaine de caractères
   * @return renvoie la chaine de caractères décodée
   */
  public String readString() {
    int length = (int) fCoder.readWord(2, false);
    return fCoder.readString(length);
  }

  /**
   * Décode une chaine de caractères longue
   * @return renvoie la chaine de caractères longue décodée
   */
  public String readLongString() {
    int length = (int) fCoder.readWord(4, false);
    return fCoder.readString(length);
  }

  /**
   * Décode un objet AMF
   * @return renvoie la structure de données correspondant à l'objet AMF
   * @throws Exception Renvoie une exception si la taille demandée pour le décodage dépasse la taille maximum allouée ou si le type d'objet est inconnu
   */
  public HashMap readObject() throws Exception {
    HashMap map = new HashMap();
    String key;
    // Properties are a 2-byte-length key followed by a value, until an empty key is followed by
    // marker 9. The marker byte is consumed only when the key is empty.
    while ((key = readString()) != null) {
      if (key.length() == 0 && fCoder.readWord(1, false) == 9) {
        break;
      }
      Object data = readData();
      map.put(key, data);
    }
    return map;
  }

  /**
   * Décode un tableau associatif AMF
   * @return renvoie la structure de données correspondant au tableau associatif AMF
   * @throws Exception Renvoie une exception si la taille demandée pour le décodage dépasse la taille maximum allouée ou si le type d'objet est inconnu
   */
  public HashMap readMixedArray() throws Exception {
    int length = (int) fCoder.readWord(4, false);
    HashMap map = new HashMap();
    String key;

    // The declared count is used only to spot an empty array. Otherwise entries are read until the
    // end marker, whatever the count says.
    if (length == 0 && fCoder.readWord(1, false) == 9) {
      return map;
    }

    while ((key = readString()) != null) {
      if (key.length() == 0 && fCoder.readWord(1, false) == 9) {
        break;
      }
      Object data = readData();
      map.put(key, data);
    }
    return map;
  }

  /**
   * Décode une structure de données en tableau
   * @return renvoie le vecteur de donnée correspondant au tableau
   * @throws Exception Renvoie une exception si la taille demandée pour le décodage dépasse la taille maximum allouée ou si le type d'objet est inconnu
   */
  public Vector readArray() throws Exception {
    int length = (int) fCoder.readWord(4, false);
    Vector array = new Vector();
    // A strict array has exactly length values and no end marker. A negative count after the cast
    // yields an empty Vector.
    for (int i = 0; i < length; i++) {
      Object data = readData();
      array.add(data);
    }
    return array;
  }

  /**
   * Décode une date
   * @return renvoie l'objet Java représentant la date
   */
  public Date readDate() {
    double vTimestamp = fCoder.readDouble();
    // A signed 2-byte value follows the timestamp; it is read only to advance past it.
    fCoder.readWord(2, true);

    // The timestamp is milliseconds since the epoch, truncated to long.
    return new Date((long) vTimestamp);
  }

}
