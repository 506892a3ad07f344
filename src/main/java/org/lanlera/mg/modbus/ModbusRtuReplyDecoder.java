package org.lanlera.mg.modbus;

import java.io.IOException;

/**
 * The type Modbus reply decoder.
 */
public class ModbusRtuReplyDecoder extends ModbusReplyDecoder {

  /**
   * Instantiates a new Modbus reply decoder.
   */
  public ModbusRtuReplyDecoder() {

  }

  /**
   * Size of crc
   *
   * @return             the crc size
   */
  @Override
  int crcSize() {
    // RTU frames end with a two-byte CRC.
    return 2;
  }

  /**
   * Checksum
   *
   * @param reply        the reply
   * @throws IOException the io exception
   */
  @Override
  void checksum(byte[] reply) throws IOException {

    // Checksum
    int[] cs = Utils.crc(reply, 0, reply.length - 2);
    // CRC is computed over all but the last two bytes and compared with them as unsigned values;
    // any mismatch rejects the frame.
    if (cs[0] != (reply[reply.length - 2] & 0xFF) || cs[1] != (reply[reply.length - 1] & 0xFF)) {
      throw new IOException("CRC error");
    }

  }

}
