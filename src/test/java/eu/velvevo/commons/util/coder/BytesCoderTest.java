/*
 * Writes one value of each kind with BytesWriter and reads them back with BytesReader in the same
 * order. It checks each value, and that the reader ends exactly at the last byte.
 */
package eu.velvevo.commons.util.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BytesCoderTest {

  @Test
  void roundTripOfEachKind() {
    BytesWriter vW = new BytesWriter(4);
    vW.addAsIntDynLength(127);
    vW.addAsIntDynLength(128);
    vW.addAsIntDynLength(300000);
    vW.addAsLongDynLength(1L << 40);
    vW.addAsString("héllo \u20ac");
    vW.addAsByteArray(new byte[] {1, 2, 3});
    vW.addAsBoolean(true);
    vW.addAsByte((byte) -5);
    vW.addAsChar('\u00e9');
    vW.addAsShort((short) -1234);
    vW.addAsInteger(-123456789);
    vW.addAsLong(Long.MIN_VALUE + 7);
    byte[] vBytes = vW.toByteArray();
    // The dynamic-length sizes of 127, 128 and 300000 must add up to 6 bytes.
    assertEquals(1 + 2 + 3, BytesWriter.getBytesForDynLength(127) + BytesWriter.getBytesForDynLength(128) + BytesWriter.getBytesForDynLength(300000));

    // Each getter is called in the same order and for the same kind as the adds above.
    BytesReader vR = new BytesReader(vBytes);
    assertEquals(127, vR.getAsIntDynLength());
    assertEquals(128, vR.getAsIntDynLength());
    assertEquals(300000, vR.getAsIntDynLength());
    assertEquals(1L << 40, vR.getAsLongDynLength());
    assertEquals("héllo \u20ac", vR.getAsCharSeq().toString());
    assertArrayEquals(new byte[] {1, 2, 3}, vR.getAsByteArray());
    assertEquals(true, vR.getAsBoolean());
    assertEquals((byte) -5, vR.getAsByte());
    assertEquals('\u00e9', vR.getAsChar());
    assertEquals((short) -1234, vR.getAsShort());
    assertEquals(-123456789, vR.getAsInteger());
    assertEquals(Long.MIN_VALUE + 7, vR.getAsLong());
    // The position equals the array length, so nothing was left unread.
    assertEquals(vBytes.length, vR.getPosition());
  }
}
