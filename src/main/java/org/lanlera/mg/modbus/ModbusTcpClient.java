/*
 * Speaks Modbus over one TCP socket that the constructor opens and configures. Each public read or
 * write first drains stale input and builds a request with ModbusProtocol. It then sends a header
 * of the incremented transaction id, protocol id 0 and the command length, followed by the
 * command, and flushes. The reply is decoded from the same input stream by ModbusTcpReplyDecoder
 * and checked against the counter. The counter and the buffered streams belong to the instance, so
 * requests on one client need to run one at a time.
 */
package org.lanlera.mg.modbus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusTcpClient implements ModbusClient {

  static final Logger LOG = LoggerFactory.getLogger(ModbusTcpClient.class);

  final InetSocketAddress address;
  final Socket socket;
  final OutputStream tx;
  final InputStream rx;

  /**
   * Incremented before each request, and only its low 16 bits go on the wire: 65536 is sent as 0,
   * which check matches by masking.
   */
  int transactionId = 0;

  /**
   * The timeout in milliseconds bounds both connecting and each blocking read, and lingering makes
   * close wait up to one second for unsent data.
   */
  public ModbusTcpClient(String host, int port, int timeout) throws IOException {
    address = new InetSocketAddress(InetAddress.getByName(host), port);
    socket = new Socket();
    socket.connect(address, timeout);
    socket.setSoTimeout(timeout);
    socket.setSoLinger(true, 1);
    tx = new BufferedOutputStream(socket.getOutputStream());
    rx = new BufferedInputStream(socket.getInputStream());
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  public boolean isConnected() {
    // Reflects only the local socket state, so a peer that dropped the connection shows up only
    // when a read fails.
    return !socket.isClosed() && !socket.isInputShutdown();
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }

  /**
   * Discards bytes that can be read without blocking, so a late reply to an earlier request is not
   * decoded as the answer to the next one.
   */
  void clear() throws IOException {
    while(rx.available() > 0) {
      rx.read();
    }
  }

  void write(byte[] pdu) throws IOException {
    tx.write(pdu);
  }

  /**
   * Writes the low 16 bits big-endian: 0x1234 goes out as 0x12 then 0x34, and higher bits are
   * dropped.
   */
  void writeShort(int value) throws IOException {
    tx.write((value & 0xFF00) >> 8);
    tx.write(value & 0x00FF);
  }

  void flush() throws IOException {
    tx.flush();
  }

  /**
   * A Modbus exception reply fails first. Otherwise the reply must carry the id of the last
   * request sent, as its low 16 bits went on the wire.
   */
  void check(ModbusReply reply) throws IOException {
    if (reply.exception != null) {
      throw new IOException("Modbus exception - " + reply.exception);
    }
    if(reply.transactionId != (transactionId & 0xFFFF)) {
      throw new IOException("Transaction is not compatible - " + reply.transactionId);
    }
  }

  /**
   * Decodes exactly one reply, telling the decoder how many values to expect, and fails through
   * check on an exception reply or a foreign id.
   */
  int[] read(int quantity) throws IOException {
    ModbusTcpReplyDecoder decoder = new ModbusTcpReplyDecoder();
    decoder.setExpectedQuantity(quantity);
    ModbusReply reply = decoder.decode(rx);
    check(reply);
    return reply.getRegisters();
  }

  int[] read(int quantity, byte[] command) throws IOException {
    // For the first request with a 6-byte command, the header bytes are 00 01 00 00 00 06.
    writeShort(++transactionId);
    writeShort(0);
    writeShort(command.length);
    write(command);
    flush();
    return read(quantity);
  }

  /**
   * Picks the request builder by register type, and every supported type goes through the same
   * send-and-decode path; any other type throws before anything is sent.
   */
  @Override public int[] read(int slaveId, Modbus.RegisterType type, int address, int quantity) throws IOException {
    clear();
    if(Modbus.RegisterType.input_register == type) {
      return read(quantity, ModbusProtocol.fillReadInputRegisters(new ByteArrayOutputStream(), slaveId, address, quantity).toByteArray());
    }
    if(Modbus.RegisterType.holding_register == type) {
      return read(quantity, ModbusProtocol.fillReadHoldingRegisters(new ByteArrayOutputStream(), slaveId, address, quantity).toByteArray());
    }
    if(Modbus.RegisterType.discrete_input == type) {
      return read(quantity, ModbusProtocol.fillReadDiscreteInputs(new ByteArrayOutputStream(), slaveId, address, quantity).toByteArray());
    }
    if(Modbus.RegisterType.coil == type) {
      return read(quantity, ModbusProtocol.fillReadCoils(new ByteArrayOutputStream(), slaveId, address, quantity).toByteArray());
    }
    throw new IOException("Unknown register type - " + type);
  }

  /**
   * Same framing as the reading request, but without waiting for a reply.
   */
  void writeReq(byte[] command) throws IOException {
    writeShort(++transactionId);
    writeShort(0);
    writeShort(command.length);
    write(command);
    flush();
  }

  /**
   * Only holding registers and coils are writable. After sending, one reply is read so that an
   * exception reply or an id mismatch raises IOException and the answer does not stay in the
   * stream.
   */
  public void write(int slaveId, Modbus.RegisterType type, int address, int value) throws IOException {
    clear();
    if(Modbus.RegisterType.holding_register == type) {
      writeReq(ModbusProtocol.fillTcpWriteSingleRegister(slaveId, address, value));
      read(1);
    } else if (Modbus.RegisterType.coil == type) {
      writeReq(ModbusProtocol.fillTcpWriteSingleCoil(slaveId, address, value));
      read(1);
    } else {
      throw new IOException("Unknown register type - " + type);
    }
  }
}
