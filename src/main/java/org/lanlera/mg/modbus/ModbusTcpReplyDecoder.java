/*
 * Decodes Modbus TCP replies: reads the three header fields, keeps the transaction id, then lets
 * the parent decode the body without any checksum or CRC bytes.
 */
package org.lanlera.mg.modbus;

import java.io.IOException;
import java.io.InputStream;

public class ModbusTcpReplyDecoder extends ModbusReplyDecoder {

  /* NOP */
  @Override
  void checksum(byte[] body) throws IOException {

  }

  @Override
  int crcSize() {
    return 0;
  }

  @Override
  public ModbusReply decode(InputStream input) throws IOException {
    int transactionId = readShort(input);
    readShort(input);  /* protocol id */
    readShort(input);  /* length */

    ModbusReply reply = super.decode(input);
    reply.transactionId = transactionId;
    return reply;
  }
}
