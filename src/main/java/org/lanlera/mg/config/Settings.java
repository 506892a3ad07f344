/*
 * Binds the "modbus" settings into one slave and a list of relays for the gateway. Spring fills
 * the relay list through setRelays. The slave has no setter, so its host, port and id are set on
 * the instance created here. Unset numbers stay 0, and an unset host stays null.
 */
package org.lanlera.mg.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The slave and the relays on it, bound from the application's settings under "modbus".
 */
@Component
@ConfigurationProperties(prefix = "modbus")
public class Settings {

  /**
   * Created up front so the slave is never null, even when no "modbus.slave" keys are given.
   */
  Slave slave = new Slave();

  /**
   * Starts empty, so having no relays configured gives an empty list rather than null.
   */
  List<Relay> relays = new ArrayList<>();

  public Slave getSlave() {
    return slave;
  }

  public List<Relay> getRelays() {
    return relays;
  }

  public void setRelays(List<Relay> relays) {
    this.relays = relays;
  }

  /**
   * The Modbus TCP slave that every relay is on.
   */
  public static class Slave {

    String host;
    int port;
    int slaveId;

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public int getPort() {
      return port;
    }

    public void setPort(int port) {
      this.port = port;
    }

    public int getSlaveId() {
      return slaveId;
    }

    public void setSlaveId(int slaveId) {
      this.slaveId = slaveId;
    }
  }

  /**
   * A named holding register on the slave.
   */
  public static class Relay {

    String name;
    int address;
    int quantity;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public int getAddress() {
      return address;
    }

    public void setAddress(int address) {
      this.address = address;
    }

    public int getQuantity() {
      return quantity;
    }

    public void setQuantity(int quantity) {
      this.quantity = quantity;
    }
  }
}
