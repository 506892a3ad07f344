/*
 * Runs the whole gateway on a random HTTP port and drives its relay endpoints through HTTP. The
 * dynamic property source starts a local j2mod slave before the application context is built, and
 * points only "modbus.slave.port" at it. Host, slave id and the relay names come from the
 * application's own configuration. The pool bean is injected so the test can count how many TCP
 * clients it created.
 */
package org.lanlera.mg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import device.ModbusDevice;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The running gateway, its settings pointed at the device stand-in on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayTest {

  static ModbusSlave device;

  @Autowired
  TestRestTemplate http;

  @Autowired
  ModbusTcpClientPool pool;

  @DynamicPropertySource
  static void slave(DynamicPropertyRegistry registry) throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Started here, and not in a BeforeAll method, because the port must be known before the
    // context binds its settings. It is kept in a static field so the AfterAll method can close
    // it.
    device = ModbusDevice.start(port, 1, false);
    registry.add("modbus.slave.port", () -> port);
  }

  @AfterAll
  static void stop() {
    device.close();
  }

  @Test
  void readsAndSetsRelays() {
    // The POST writes 7 to relay1, and the returned value is the 7 that was written.
    assertEquals(7, http.postForObject("/api/relay/relay1?value=7", null, Integer.class));
    assertEquals(7, http.getForObject("/api/relay/relay1", Integer.class));
    assertEquals(10, http.getForObject("/api/relay/relay2", Integer.class));
    // One client for the slave, reused by every request.
    assertEquals(1, pool.pool.getCreatedCount());

    // A relay name that is not configured gives an error status rather than a value.
    assertTrue(http.getForEntity("/api/relay/nothing", String.class).getStatusCode().isError());
    // A POST without a "value" parameter is rejected with 400 Bad Request.
    assertEquals(HttpStatus.BAD_REQUEST, http.postForEntity("/api/relay/relay1", null, String.class).getStatusCode());
  }
}
