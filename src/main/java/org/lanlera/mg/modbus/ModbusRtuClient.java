package org.lanlera.mg.modbus;

import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuReadCoils;
import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuReadDiscreteInputs;
import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuReadHoldingRegisters;
import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuReadInputRegisters;
import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuWriteMultipleCoils;
import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuWriteMultipleRegisters;
import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuWriteSingleCoil;
import static org.lanlera.mg.modbus.ModbusProtocol.fillRtuWriteSingleRegister;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.lanlera.mg.modbus.Modbus.RegisterType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Modbus rtu client.
 */
public class ModbusRtuClient implements ModbusClient {

  /**
   * The Logger.
   */
  final static Logger LOG = LoggerFactory.getLogger(ModbusRtuClient.class);

  /**
   * The Tx.
   */
  final OutputStream tx;

  /**
   * The Rx.
   */
  final InputStream rx;

  /**
   * Instantiates a new Modbus rtu client.
   *
   * @param tx the output stream
   * @param rx the input stream
   * @throws IOException the io exception
   */
  public ModbusRtuClient(OutputStream tx, InputStream rx) throws IOException {
    // Buffered streams; write must flush for a request to reach the device.
    this.tx = new BufferedOutputStream(tx);
    this.rx = new BufferedInputStream(rx);
  }

  /**
   * Does nothing; the streams are not closed here.
   *
   * @throws IOException the io exception
   */
  @Override
  public void close() throws IOException {
  }

  /**
   * Discard any pending input.
   *
   * @throws IOException the io exception
   */
  void clear() throws IOException {
    // Drops only bytes already available, such as a late reply to an earlier request, so the next
    // reply is read from its first byte.
    while (rx.available() > 0) {
      rx.read();
    }
  }

  /**
   * Write.
   *
   * @param pdu the data
   * @throws IOException the io exception
   */
  void write(byte[] pdu) throws IOException {
    tx.write(pdu);
    tx.flush();
  }

  /**
   * Check reply for errors
   *
   * @param reply        the reply
   * @throws IOException the io exception
   */
  void check(ModbusReply reply) throws IOException {
    // A device exception reply is turned into IOException carrying the exception code.
    if (reply.exception != null) {
      throw new IOException("Modbus exception - " + reply.exception);
    }
  }

  /**
   * Read.
   *
   * @param quantity the quantity of registers
   * @return         the data
   * @throws IOException the io exception
   */
  int[] read(int quantity) throws IOException {

    // A new decoder per reply, so expectedQuantity from an earlier call never carries over.
    ModbusRtuReplyDecoder decoder = new ModbusRtuReplyDecoder();
    // Only coil and discrete input replies use this count; register replies carry their own.
    decoder.setExpectedQuantity(quantity);
    ModbusReply reply = decoder.decode(rx);

    check(reply);

    return reply.getRegisters();

  }

  /**
   * Read data.
   *
   * @param slave    the slave address
   * @param register the register type
   * @param address  the start address
   * @param quantity the quantity
   * @return         the data
   * @throws IOException the io exception
   */
  @Override
  public int[] read(int slave, RegisterType register, int address, int quantity) throws IOException {

    // Stale input is discarded before each request, not after.
    clear();

    if (RegisterType.input_register == register) {
      write(fillRtuReadInputRegisters(slave, address, quantity));
      // Each request is followed by a blocking read of its reply.
      return read(quantity);
    } else if (RegisterType.holding_register == register) {
      write(fillRtuReadHoldingRegisters(slave, address, quantity));
      return read(quantity);
    } else if (RegisterType.discrete_input == register) {
      write(fillRtuReadDiscreteInputs(slave, address, quantity));
      return read(quantity);
    } else if (RegisterType.coil == register) {
      write(fillRtuReadCoils(slave, address, quantity));
      return read(quantity);
    } else {
      throw new IOException("Unknown register type - " + register);
    }

  }

  /**
   * Write data
   *
   * @param slave       the slave address
   * @param register    the register type
   * @param address     the start address
   * @param value       the value
   * @throws IOException the io exception
   */
  public void write(int slave, RegisterType register, int address, int value) throws IOException {

    clear();

    if (RegisterType.holding_register == register) {

      write(fillRtuWriteSingleRegister(slave, address, value));

      // The echoed reply is read so it is consumed and checked for an exception; its data is
      // ignored.
      read(1);

    } else  if (RegisterType.coil == register) {

      write(fillRtuWriteSingleCoil(slave, address, value));

      read(1);

    } else {
      throw new IOException("Unknown register type - " + register);
    }

  }

  /**
   * Write data
   *
   * @param slave       the slave address
   * @param register    the register type
   * @param address     the start address
   * @param values      the values
   * @throws IOException the io exception
   */
  public void write(int slave, RegisterType register, int address, int[] values) throws IOException {

    clear();

    if (RegisterType.holding_register == register) {

      write(fillRtuWriteMultipleRegisters(slave, address, values));

      // The reply quantity is not compared with values.length; only the exception and CRC checks
      // apply.
      read(values.length);

    } else  if (RegisterType.coil == register) {

      write(fillRtuWriteMultipleCoils(slave, address, values));

      read(values.length);

    } else {
      throw new IOException("Unknown register type - " + register);
    }

  }

}
