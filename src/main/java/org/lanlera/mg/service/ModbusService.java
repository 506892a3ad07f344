/*
 * Maps relay names to configured relays at startup, then reads or writes each relay as a holding
 * register on the single configured slave. Each call borrows a TCP client for the slave's host and
 * port and gives it back in finally, even when the Modbus call throws.
 */
package org.lanlera.mg.service;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.lanlera.mg.config.Settings;
import org.lanlera.mg.modbus.Modbus;
import org.lanlera.mg.modbus.ModbusTcpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModbusService {

  @Autowired
  Settings settings;

  @Autowired
  ModbusTcpClientPool pool;

  Map<String, Settings.Relay> relays = new HashMap<>();

  /**
   * Runs after injection, and relays sharing a name leave only the last one in the map.
   */
  @PostConstruct
  void start() {
    for(Settings.Relay relay: settings.getRelays()) {
      relays.put(relay.getName(), relay);
    }
  }

  /**
   * Function to get relay state.
   */
  public int read(String name) throws Exception {
    Settings.Relay relay = relays.get(name);
    if (relay == null) {
      throw new NoSuchElementException();
    }
    Settings.Slave slave = settings.getSlave();
    ModbusTcpClient client = pool.borrow(slave.getHost(), slave.getPort());
    try {
      // Only the first returned value is used, even when the relay's quantity asks for more.
      return client.read(slave.getSlaveId(), Modbus.RegisterType.holding_register, relay.getAddress(), relay.getQuantity())[0];
    } finally {
      pool.giveback(client);
    }
  }

  /**
   * Function to set relay state.
   */
  public void write(String name, int value) throws Exception {
    Settings.Relay relay = relays.get(name);
    if (relay == null) {
      throw new NoSuchElementException();
    }
    Settings.Slave slave = settings.getSlave();
    ModbusTcpClient client = pool.borrow(slave.getHost(), slave.getPort());
    try {
      // Writes one register at the relay address, and the relay's quantity plays no part here.
      client.write(slave.getSlaveId(), Modbus.RegisterType.holding_register, relay.getAddress(), value);
    } finally {
      pool.giveback(client);
    }
  }
}
