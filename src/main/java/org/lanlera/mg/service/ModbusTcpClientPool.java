/*
 * Pools ModbusTcpClient instances keyed by socket address and acts as the pool's own factory. The
 * pool calls makeObject to connect, validateObject before each borrow and destroyObject to close.
 * Callers borrow by host and port and give back by the client's stored address, which matches the
 * key it was built from. start must run before any borrow.
 */
package org.lanlera.mg.service;

import jakarta.annotation.PostConstruct;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.lanlera.mg.modbus.ModbusTcpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ModbusTcpClientPool implements KeyedPooledObjectFactory<InetSocketAddress, ModbusTcpClient> {

  private static final Logger log = LoggerFactory.getLogger(ModbusTcpClientPool.class);

  GenericKeyedObjectPool<InetSocketAddress, ModbusTcpClient> pool;

  @PostConstruct
  void start() {
    // Idle clients are checked every 3 seconds and closed after 30 seconds unused. With at most 2
    // clients in total, a third borrower waits up to 10 seconds and then fails.
    GenericKeyedObjectPoolConfig<ModbusTcpClient> config = new GenericKeyedObjectPoolConfig<>();
    config.setTimeBetweenEvictionRuns(Duration.ofSeconds(3));
    config.setMinEvictableIdleTime(Duration.ofSeconds(30));

    config.setBlockWhenExhausted(true);
    config.setMaxWait(Duration.ofSeconds(10));
    config.setMaxTotal(2);

    // Each borrow validates the client, so one whose socket is closed is destroyed instead of
    // handed out.
    config.setTestOnBorrow(true);

    pool = new GenericKeyedObjectPool<>(this, config);
  }

  public ModbusTcpClient borrow(String host, int port) throws Exception {
    // Building the key resolves the host, so clients are shared by resolved address and port.
    InetSocketAddress key = new InetSocketAddress(host, port);
    return pool.borrowObject(key);
  }

  public void giveback(ModbusTcpClient modbus) {
    pool.returnObject(modbus.getAddress(), modbus);
  }

  @Override
  public PooledObject<ModbusTcpClient> makeObject(InetSocketAddress key) throws Exception {
    // Connects to the resolved IP rather than the host name, with a 5000 ms connect and read
    // timeout.
    ModbusTcpClient modbus = new ModbusTcpClient(key.getAddress().getHostAddress(), key.getPort(), 5000);
    log.info("{} is built", key);
    return new DefaultPooledObject<ModbusTcpClient>(modbus);
  }

  @Override
  public void activateObject(InetSocketAddress key, PooledObject<ModbusTcpClient> p) throws Exception {
  }

  @Override
  public boolean validateObject(InetSocketAddress key, PooledObject<ModbusTcpClient> p) {
    ModbusTcpClient modbus = p.getObject();
    boolean connected = modbus.isConnected();
    log.info("{} is connected? {}", key, connected);
    return connected;
  }

  @Override
  public void passivateObject(InetSocketAddress key, PooledObject<ModbusTcpClient> p) throws Exception {
  }

  @Override
  public void destroyObject(InetSocketAddress key, PooledObject<ModbusTcpClient> p) throws Exception {
    ModbusTcpClient modbus = p.getObject();
    modbus.close();
    log.info("{} is disconnected", key);
  }
}
