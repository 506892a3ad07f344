package org.lanlera.mg.modbus;

import static org.lanlera.mg.modbus.Modbus.EC_ERROR;
import static org.lanlera.mg.modbus.Modbus.FC_READ_COILS;
import static org.lanlera.mg.modbus.Modbus.FC_READ_DISCRETE_INPUTS;
import static org.lanlera.mg.modbus.Modbus.FC_READ_HOLDING_REGISTERS;
import static org.lanlera.mg.modbus.Modbus.FC_READ_INPUT_REGISTERS;
import static org.lanlera.mg.modbus.Modbus.FC_WRITE_MULTIPLE_COILS;
import static org.lanlera.mg.modbus.Modbus.FC_WRITE_MULTIPLE_REGISTERS;
import static org.lanlera.mg.modbus.Modbus.FC_WRITE_SINGLE_COIL;
import static org.lanlera.mg.modbus.Modbus.FC_WRITE_SINGLE_REGISTER;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Modbus reply decoder.
 */
public abstract class ModbusReplyDecoder  {

  /**
   * The Logger.
   */
  final static Logger LOG = LoggerFactory.getLogger(ModbusReplyDecoder.class);

  /**
   * The Expected quantity.
   */
  int expectedQuantity;

  /**
   * Instantiates a new Modbus reply decoder.
   */
  public ModbusReplyDecoder() {

  }

  /**
   * Instantiates a new Modbus reply decoder.
   *
   * @param expectedQuantity the expected quantity
   */
  public ModbusReplyDecoder(final int expectedQuantity) {
    // Used only for coil and discrete input replies, whose byte count rounds up and cannot give
    // the bit count.
    this.expectedQuantity = expectedQuantity;
  }

  /**
   * Sets expected quantity.
   *
   * @param expectedQuantity the expected quantity
   */
  public void setExpectedQuantity(final int expectedQuantity) {
    this.expectedQuantity = expectedQuantity;
  }

  /**
   * Read data.
   *
   * @param is the input stream
   * @return the int
   * @throws IOException the io exception
   */
  int read(InputStream is) throws IOException {
    int b = is.read();
    if(b < 0) {
      throw new EOFException();
    }
    return b;
  }

  /**
   * Read short.
   *
   * @param is the input stream
   * @return the int
   * @throws IOException the io exception
   */
  protected int readShort(InputStream is) throws IOException {
    return (read(is) << 8) | read(is);
  }

  /**
   * Get data.
   *
   * @param bytes    the bytes
   * @param offset   the offset
   * @return         the data
   */
  int get(byte[] bytes, int offset) {
    // Masks the sign so the byte reads as 0..255.
    return bytes[offset] & 0xFF;
  }

  /**
   * Get data.
   *
   * @param bytes     the bytes
   * @param offset    the offset
   * @param length    the length
   * @return          the data
   */
  byte[] get(byte[] bytes, int offset, int length) {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++) {
      b[i] = bytes[offset + i];
    }
    return b;
  }

  /**
   * Get data.
   *
   * @param bytes     the bytes
   * @param offset    the offset
   * @return          the data
   */
  int getShort(byte[] bytes, int offset) {
    // Big-endian, same order as the frames are built in.
    return get(bytes, offset) << 8 | get(bytes, offset + 1);
  }

  /**
   * Size of crc
   *
   * @return             the crc size
   */
  abstract int crcSize();

  /**
   * Checksum
   *
   * @param reply        the reply
   * @throws IOException the io exception
   */
  abstract void checksum(byte[] reply) throws IOException;

  /**
   * Decode
   *
   * @param   input       the input stream
   * @return              the modbus reply
   * @throws IOException the io exception
   */
  public ModbusReply decode(InputStream input) throws IOException {

    // Needed for readFully, which blocks until the whole body arrives or throws EOFException.
    DataInputStream dis = new DataInputStream(input);
    ModbusReply reply = new ModbusReply();

    // Trailing checksum length for this framing; every body below reserves it at the end.
    int crc = crcSize();

    // Slave ID
    reply.slaveId = read(dis);

    // Function
    reply.function = read(dis);

    // Read replies: slave, function, byte count, data, checksum.
    if(reply.function == FC_READ_INPUT_REGISTERS || reply.function == FC_READ_HOLDING_REGISTERS) {

      // Byte count is unsigned, 0..255.
      int bc = read(dis);

      byte[] body = new byte[3 + bc + crc];
      // Slave and function bytes are put back into the body because the checksum covers the whole
      // frame.
      body[0] = reply.slaveId.byteValue();
      body[1] = reply.function.byteValue();
      body[2] = (byte) bc;

      dis.readFully(body, 3, bc + crc);

      checksum(body);

      // Two bytes per register, e.g. a byte count of 6 means 3 registers.
      reply.quantity = (bc / 2);
      reply.data = get(body, 3, bc);

    } else if (reply.function == FC_WRITE_SINGLE_REGISTER) {

      // Write replies echo address and value or quantity: fixed 6 bytes plus checksum.
      byte[] body = new byte[6 + crc];
      body[0] = reply.slaveId.byteValue();
      body[1] = reply.function.byteValue();

      dis.readFully(body, 2, 4 + crc);

      checksum(body);

      reply.address = getShort(body, 2);
      reply.data = get(body, 4, 2);

    } else if (reply.function == FC_WRITE_MULTIPLE_REGISTERS) {

      byte[] body = new byte[6 + crc];
      body[0] = reply.slaveId.byteValue();
      body[1] = reply.function.byteValue();

      dis.readFully(body, 2, 4 + crc);

      checksum(body);

      reply.address = getShort(body, 2);
      reply.quantity = getShort(body, 4);

    } else if (reply.function == FC_READ_COILS || reply.function == FC_READ_DISCRETE_INPUTS) {

      int bc = read(dis);

      byte[] body = new byte[3 + bc + crc];
      body[0] = reply.slaveId.byteValue();
      body[1] = reply.function.byteValue();
      body[2] = (byte) bc;

      dis.readFully(body, 3, bc + crc);

      checksum(body);

      // Byte count rounds up to whole bytes, e.g. 10 coils arrive as 2 bytes, so the count comes
      // from the request.
      reply.quantity = expectedQuantity;
      reply.data = get(body, 3, bc);

    } else if (reply.function == FC_WRITE_SINGLE_COIL) {

      byte[] body = new byte[6 + crc];
      body[0] = reply.slaveId.byteValue();
      body[1] = reply.function.byteValue();

      dis.readFully(body, 2, 4 + crc);

      checksum(body);

      reply.address = getShort(body, 2);

      int value = getShort(body, 4);
      // Reduced to one byte: 0 when off, 1 for any non-zero echoed value.
      reply.data = new byte[] {value == 0 ? (byte) 0 : (byte) 1};

    } else if (reply.function == FC_WRITE_MULTIPLE_COILS) {

      byte[] body = new byte[6 + crc];
      body[0] = reply.slaveId.byteValue();
      body[1] = reply.function.byteValue();

      dis.readFully(body, 2, 4 + crc);

      checksum(body);

      reply.address = getShort(body, 2);
      reply.quantity = getShort(body, 4);

    } else if ((reply.function & EC_ERROR) != 0) {

      // Exception reply: slave, function with the high bit set, one exception code byte.
      byte[] body = new byte[3 + crc];
      body[0] = reply.slaveId.byteValue();
      body[1] = reply.function.byteValue();

      dis.readFully(body, 2, 1 + crc);

      checksum(body);

      reply.exception = get(body, 2);

    } else {

      // An unknown function leaves the rest of the frame unread in the stream.
      throw new IOException("No such function - " + reply.function);

    }

    return reply;

  }

}
