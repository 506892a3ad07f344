/*
 * Tests the RTU client against a local j2mod slave that speaks RTU frames over TCP. One socket,
 * opened once, carries every test's requests. Each test checks results against the slave's
 * starting values: holding register i holds 10*i, input register i holds 100+i, coil i is on for
 * even i, and discrete input i is on when i is divisible by 3. The addresses that get written
 * (holding 10 to 14, coils 10 to 18) are never read by the read test, so the tests pass in any
 * order.
 */
package org.lanlera.mg.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import device.ModbusDevice;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlera.mg.modbus.Modbus.RegisterType;

/**
 * The RTU client over a socket's streams to the device stand-in speaking RTU frames.
 */
class ModbusRtuClientTest {

  static ModbusSlave device;
  static Socket socket;
  static ModbusRtuClient client;

  @BeforeAll
  static void start() throws Exception {
    int port;
    // Binding port 0 makes the system pick an unused port; it is closed again so the slave can
    // bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    device = ModbusDevice.start(port, 1, true);
    socket = new Socket("localhost", port);
    // A missing reply then fails the test after five seconds instead of blocking forever.
    socket.setSoTimeout(5000);
    client = new ModbusRtuClient(socket.getOutputStream(), socket.getInputStream());
  }

  @AfterAll
  static void stop() throws Exception {
    socket.close();
    device.close();
  }

  @Test
  void readsEachRegisterType() throws IOException {
    assertArrayEquals(new int[] {10, 20, 30}, client.read(1, RegisterType.holding_register, 1, 3));
    assertArrayEquals(new int[] {100, 101, 102, 103}, client.read(1, RegisterType.input_register, 0, 4));
    // Coils 0 to 9 alternate on and off, starting on at 0.
    assertArrayEquals(new int[] {1, 0, 1, 0, 1, 0, 1, 0, 1, 0}, client.read(1, RegisterType.coil, 0, 10));
    // Discrete inputs 0, 3 and 6 are on, matching i % 3 == 0.
    assertArrayEquals(new int[] {1, 0, 0, 1, 0, 0, 1, 0, 0}, client.read(1, RegisterType.discrete_input, 0, 9));
  }

  @Test
  void writesAreReadBack() throws IOException {
    client.write(1, RegisterType.holding_register, 10, 0x1234);
    assertArrayEquals(new int[] {0x1234}, client.read(1, RegisterType.holding_register, 10, 1));
    client.write(1, RegisterType.coil, 11, 0);
    assertArrayEquals(new int[] {0}, client.read(1, RegisterType.coil, 11, 1));

    // 65535 is the largest 16-bit value; reading it back as 65535 and not -1 shows the register is
    // read unsigned.
    client.write(1, RegisterType.holding_register, 12, new int[] {7, 65535, 9});
    assertArrayEquals(new int[] {7, 65535, 9}, client.read(1, RegisterType.holding_register, 12, 3));
    // Nine coils fill more than one byte of packed bits, so the ninth coil is carried in a second
    // byte.
    int[] coils = {0, 1, 1, 0, 0, 1, 0, 1, 1};
    client.write(1, RegisterType.coil, 10, coils);
    assertArrayEquals(coils, client.read(1, RegisterType.coil, 10, 9));
  }

  @Test
  void failuresEndInIOException() throws IOException {
    // Illegal data address: registers 18 to 22 lie past the slave's twenty.
    IOException e = assertThrows(IOException.class, () -> client.read(1, RegisterType.holding_register, 18, 5));
    assertEquals("Modbus exception - 2", e.getMessage());
    // The none type maps to no function code, so the request fails before any frame is exchanged.
    assertThrows(IOException.class, () -> client.read(1, RegisterType.none, 0, 1));

    // The reply to a single register write echoes the request. Flipping bit 0 of the last byte,
    // the high CRC byte, leaves the reply otherwise matching but with a CRC that cannot check.
    byte[] reply = ModbusProtocol.fillRtuWriteSingleRegister(1, 0, 5);
    reply[reply.length - 1] ^= 1;
    // Nothing is available before the request is sent, as with a device.
    ModbusRtuClient corrupted = new ModbusRtuClient(new ByteArrayOutputStream(), new ByteArrayInputStream(reply) {
      @Override
      public int available() {
        return 0;
      }
    });
    // The write is read straight from the corrupted bytes, and the client rejects the reply on its
    // CRC.
    e = assertThrows(IOException.class, () -> corrupted.write(1, RegisterType.holding_register, 0, 5));
    assertEquals("CRC error", e.getMessage());
  }
}
