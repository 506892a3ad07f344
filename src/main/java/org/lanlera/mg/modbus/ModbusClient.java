package org.lanlera.mg.modbus;

import java.io.IOException;

/**
 * The interface Modbus client.
 */
public interface ModbusClient extends AutoCloseable {

  /**
   * Read data.
   *
   * @param slave    the slave address
   * @param register the register type
   * @param address  the start address
   * @param quantity the quantity
   * @return the data
   * @throws IOException the io exception
   */
  int[] read(int slave, Modbus.RegisterType register, int address, int quantity)
      throws IOException;

}
