/*
 * Holds the Modbus function and exception codes as int constants, plus enums naming the register
 * kinds and the single or multiple write styles.
 */
package org.lanlera.mg.modbus;

public class Modbus {

    // Exceptions
    public static final int EC_ERROR = 0x80;
    public static final int EC_ILLEGAL_FUNCTION = 0x01;

    // Read
    public static final int FC_READ_COILS = 0x01;
    public static final int FC_READ_DISCRETE_INPUTS = 0x02;
    public static final int FC_READ_INPUT_REGISTERS = 0x04;
    public static final int FC_READ_HOLDING_REGISTERS = 0x03;

    // Write
    public static final int FC_WRITE_SINGLE_COIL = 0x05;
    public static final int FC_WRITE_MULTIPLE_COILS = 0x0F;
    public static final int FC_WRITE_SINGLE_REGISTER = 0x06;
    public static final int FC_WRITE_MULTIPLE_REGISTERS = 0x10;

    public static final int FC_REGISTER_ERROR = 0xF0;

    /**
     * ModbusRtuClient handles none in neither read nor write; passing it ends in an IOException
     * naming the unknown register type.
     */
    public enum RegisterType {
        none, coil, discrete_input, input_register, holding_register
    }

    public enum WritingType {
        single, multiple
    }

}
