/*
 * Tests the TCP client against a local j2mod slave speaking plain Modbus TCP, started once for the
 * class. Each test opens its own client with a five-second timeout and closes it through
 * try-with-resources. The writes land on holding registers 3 and 4 and on coil 0, and no other
 * test reads those. The last test reaches into the client's receive stream and transaction id to
 * check how it handles a stale reply and a wrapped id.
 */
package org.lanlera.mg.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import device.ModbusDevice;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlera.mg.modbus.Modbus.RegisterType;

/**
 * The TCP client to the device stand-in over plain Modbus TCP.
 */
class ModbusTcpClientTest {

  static ModbusSlave device;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    device = ModbusDevice.start(port, 1, false);
  }

  @AfterAll
  static void stop() {
    device.close();
  }

  @Test
  void readsAndWrites() throws IOException {
    try (ModbusTcpClient client = new ModbusTcpClient("localhost", port, 5000)) {
      // Holding register i starts at 10*i, so registers 0 to 2 hold 0, 10 and 20.
      assertArrayEquals(new int[] {0, 10, 20}, client.read(1, RegisterType.holding_register, 0, 3));
      assertArrayEquals(new int[] {108, 109}, client.read(1, RegisterType.input_register, 8, 2));
      assertArrayEquals(new int[] {0, 1, 0, 1, 0, 1, 0, 1, 0}, client.read(1, RegisterType.coil, 1, 9));
      // Discrete inputs 2 to 5 give 0, 1, 0, 0, since only 3 is divisible by 3.
      assertArrayEquals(new int[] {0, 1, 0, 0}, client.read(1, RegisterType.discrete_input, 2, 4));

      client.write(1, RegisterType.holding_register, 3, 4321);
      assertArrayEquals(new int[] {4321}, client.read(1, RegisterType.holding_register, 3, 1));
      client.write(1, RegisterType.coil, 0, 0);
      assertArrayEquals(new int[] {0}, client.read(1, RegisterType.coil, 0, 1));
    }
  }

  @Test
  void failuresEndInIOException() throws IOException {
    try (ModbusTcpClient client = new ModbusTcpClient("localhost", port, 5000)) {
      // The slave has twenty input registers, 0 to 19, so a read of two starting at 19 reaches
      // past the end and draws exception code 2.
      IOException e = assertThrows(IOException.class, () -> client.read(1, RegisterType.input_register, 19, 2));
      assertEquals("Modbus exception - 2", e.getMessage());
    }
  }

  @Test
  void staleRepliesAndWrappedIds() throws Exception {
    try (ModbusTcpClient client = new ModbusTcpClient("localhost", port, 5000)) {
      // A reply left unread, as after a read timeout, is discarded before the next read.
      client.writeReq(ModbusProtocol.fillTcpWriteSingleRegister(1, 4, 1));
      // Waiting until the echo has arrived makes sure the next read meets a stale reply.
      while (client.rx.available() == 0) {
        Thread.sleep(10);
      }
      // The value 1 comes from the new read of register 4, not from the leftover echo of the
      // write.
      assertArrayEquals(new int[] {1}, client.read(1, RegisterType.holding_register, 4, 1));

      // Past 65535 requests only the low 16 bits of the id go on the wire and come back.
      client.transactionId = 0xFFFF;
      // Both reads still get their own replies once the id wraps.
      assertArrayEquals(new int[] {0, 10}, client.read(1, RegisterType.holding_register, 0, 2));
      assertArrayEquals(new int[] {10}, client.read(1, RegisterType.holding_register, 1, 1));
    }
  }
}
