package org.lanlera.mg.modbus;

/**
 * Helpers shared by the frame builders and the reply decoders.
 */
public class Utils {

  /**
   * Modbus RTU CRC-16 of all the bytes.
   *
   * @param bytes the bytes
   * @return the two CRC bytes in wire order, low byte first
   */
  public static int[] crc(byte[] bytes) {
    return crc(bytes, 0, bytes.length);
  }

  /**
   * Modbus RTU CRC-16 (polynomial 0xA001, initial value 0xFFFF) of a range of bytes.
   *
   * @param bytes  the bytes
   * @param offset the first byte
   * @param length the number of bytes
   * @return the two CRC bytes in wire order, low byte first
   */
  public static int[] crc(byte[] bytes, int offset, int length) {
    int crc = 0xFFFF;
    for (int i = offset; i < offset + length; i++) {
      crc ^= bytes[i] & 0xFF;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
      }
    }
    return new int[] {crc & 0xFF, crc >> 8 & 0xFF};
  }

}
