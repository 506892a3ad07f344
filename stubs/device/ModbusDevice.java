/*
 * Stand-in for a Modbus slave device, which these machines lack. j2mod's slave does the Modbus
 * work; this file only gives it one unit with a few coils, discrete inputs, input registers and
 * holding registers, all read and written for real.
 *
 * Arguments: [port] [slave id] [rtu]; "rtu" makes it speak RTU frames over TCP.
 */
package device;

import java.net.InetAddress;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class ModbusDevice {

  /** Items of each kind. */
  static final int SIZE = 20;

  /**
   * Starts the slave on the loopback address. Coil i is on for even i, discrete input i for i
   * divisible by 3, input register i holds 100 + i and holding register i holds 10 * i.
   */
  public static ModbusSlave start(int port, int slaveId, boolean rtu) throws Exception {
    SimpleProcessImage image = new SimpleProcessImage(slaveId);
    for (int i = 0; i < SIZE; i++) {
      image.addDigitalOut(new SimpleDigitalOut(i % 2 == 0));
      image.addDigitalIn(new SimpleDigitalIn(i % 3 == 0));
      image.addInputRegister(new SimpleInputRegister(100 + i));
      image.addRegister(new SimpleRegister(10 * i));
    }
    ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, rtu);
    slave.addProcessImage(slaveId, image);
    slave.open();
    return slave;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
    int slaveId = args.length > 1 ? Integer.parseInt(args[1]) : 1;
    boolean rtu = args.length > 2 && "rtu".equals(args[2]);
    start(port, slaveId, rtu);
    System.out.println("Modbus device stand-in: slave " + slaveId + " on localhost:" + port + (rtu ? " (RTU over TCP)" : ""));
    Thread.currentThread().join();
  }
}
