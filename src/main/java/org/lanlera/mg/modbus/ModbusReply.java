/*
 * Holds one decoded Modbus reply in public fields and turns its raw data bytes into int values
 * according to its function code.
 */
package org.lanlera.mg.modbus;

import static org.lanlera.mg.modbus.Modbus.FC_READ_COILS;
import static org.lanlera.mg.modbus.Modbus.FC_READ_DISCRETE_INPUTS;
import static org.lanlera.mg.modbus.Modbus.FC_READ_HOLDING_REGISTERS;
import static org.lanlera.mg.modbus.Modbus.FC_READ_INPUT_REGISTERS;
import static org.lanlera.mg.modbus.ModbusProtocol.toValues;

public class ModbusReply {

    public int transactionId = 0;
    public Integer slaveId;
    public Integer function;
    public Integer exception;
    public Integer address;
    public Integer quantity;
    public byte[] data;

    public int[] getRegisters() {
        if (data != null) {
            // function is an Integer unboxed for the comparison, so a null function throws
            // NullPointerException when data is set; registers take two bytes each, high byte
            // first, and an odd trailing byte is dropped.
            if (function == FC_READ_INPUT_REGISTERS || function == FC_READ_HOLDING_REGISTERS) {
                int[] registers = new int[data.length / 2];
                for (int i = 0; i < registers.length; i++) {
                    registers[i] = (data[i * 2] & 0xFF) << 8 | (data[i * 2 + 1] & 0xFF);
                }
                return registers;
            } else if (function == FC_READ_COILS || function == FC_READ_DISCRETE_INPUTS) {
                // Bit-packed replies need quantity set to the number of bits wanted, or unboxing
                // fails; any other function, or null data, yields an empty array.
                return toValues(data, quantity);
            }

        }
        return new int[0];
    }

}
