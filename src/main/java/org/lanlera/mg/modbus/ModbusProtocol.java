/*
 * Builds Modbus request frames as bytes and supplies the low-level byte helpers they rely on. Each
 * request is built in layers: a fill method writes slave, function code and big-endian 16-bit
 * fields into a ByteArrayOutputStream; an Rtu variant appends a two-byte CRC computed by Utils.crc
 * over everything written so far; and a byte[] overload starts a fresh stream and returns its
 * contents. Tcp variants return the plain frame unchanged. toBytes and toValues pack and unpack
 * coil states, one bit per value, lowest bit first.
 */
package org.lanlera.mg.modbus;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ModbusProtocol {

    /**
     * Returns the next byte as 0 to 255 and turns the -1 that InputStream.read gives at end of
     * stream into an EOFException, so callers never see a negative value.
     */
    public static int read(InputStream is) throws IOException {
        int c = is.read();
        if (c < 0) {
            throw new EOFException();
        }
        return c;
    }

    public static int readShort(InputStream is) throws IOException {
        // Big-endian: Java evaluates the left operand first, so the first byte read becomes the
        // high byte; bytes 0x12 then 0x34 give 0x1234.
        return (read(is) << 8) | read(is);
    }

    public static ByteArrayOutputStream writeShort(ByteArrayOutputStream baos, int value) {
        // Writes only the low 16 bits, high byte first, so 0x1234 becomes 0x12 then 0x34 and any
        // bits above 0xFFFF are dropped.
        baos.write(value >> 8 & 0xFF);
        baos.write(value & 0xFF);
        return baos;
    }

    public static byte[] toBytes(int[] values) {
        // The byte count is the value count divided by eight, rounded up: 10 values give 1 with
        // remainder 2, so 2 bytes; an empty array gives an empty result.
        int s = values.length / 8;
        int m = values.length % 8;
        if (m != 0) s++;
        byte[] bytes = new byte[s];
        // x starts at -1 and advances at each multiple of eight, so it is the byte that holds
        // value i, and d is the bit inside it; any non-zero value sets its bit, so {1,0,1} packs
        // into one byte 0b101 = 5.
        for(int i = 0, x = -1; i < values.length; i++) {
            int d = i % 8;
            if (d == 0) {
                x++;
            }
            if (values[i] != 0) {
                bytes[x] |= 1 << d;
            }
        }
        return bytes;
    }

    public static int[] toValues(byte[] bytes, int quantity) {
        // Reverse of toBytes: reads quantity bits, lowest first, from consecutive bytes, so byte 5
        // with quantity 3 gives {1,0,1}. bytes must hold at least quantity/8 rounded up, or
        // indexing throws ArrayIndexOutOfBoundsException; unused high bits of the last byte are
        // ignored.
        int[] values = new int[quantity];
        for (int i = 0, x = -1; i < values.length; i++) {
            int d = i % 8;
            if (d == 0) {
                x++;
            }
            values[i] = (bytes[x] & (1 << d)) != 0 ? 1 : 0;
        }
        return values;
    }

    public static ByteArrayOutputStream crc(ByteArrayOutputStream baos) {
        // The CRC covers every byte already in the stream, so it must be appended only after the
        // frame body is complete; its two ints are written in the order Utils.crc returns them,
        // each as one byte.
        byte[] bytes = baos.toByteArray();
        int[] crc = Utils.crc(bytes);
        baos.write(crc[0]);
        baos.write(crc[1]);
        return baos;
    }

    public static ByteArrayOutputStream fillReadHoldingRegisters(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        // Layout is slave byte, function code, then start address and register count as 16-bit
        // big-endian fields; slave 1, address 0, quantity 2 gives 01 03 00 00 00 02.
        baos.write(slave);
        baos.write(Modbus.FC_READ_HOLDING_REGISTERS);
        writeShort(baos, address);
        writeShort(baos, quantity);
        return baos;
    }

    public static ByteArrayOutputStream fillRtuReadHoldingRegisters(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        return crc(fillReadHoldingRegisters(baos, slave, address, quantity));
    }

    public static byte[] fillRtuReadHoldingRegisters(int slave, int address, int quantity) {
        return fillRtuReadHoldingRegisters(new ByteArrayOutputStream(), slave, address, quantity).toByteArray();
    }

    /**
     * Same layout as the holding-register read, differing only in function code 0x04.
     */
    public static ByteArrayOutputStream fillReadInputRegisters(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        baos.write(slave);
        baos.write(Modbus.FC_READ_INPUT_REGISTERS);
        writeShort(baos, address);
        writeShort(baos, quantity);
        return baos;
    }

    public static ByteArrayOutputStream fillRtuReadInputRegisters(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        return crc(fillReadInputRegisters(baos, slave, address, quantity));
    }

    public static byte[] fillRtuReadInputRegisters(int slave, int address, int quantity) {
        return fillRtuReadInputRegisters(new ByteArrayOutputStream(), slave, address, quantity).toByteArray();
    }

    public static ByteArrayOutputStream fillWriteSingleRegister(ByteArrayOutputStream baos, int slave, int address, int value) {
        baos.write(slave);
        baos.write(Modbus.FC_WRITE_SINGLE_REGISTER);
        writeShort(baos, address);
        writeShort(baos, value);
        return baos;
    }

    public static ByteArrayOutputStream fillRtuWriteSingleRegister(ByteArrayOutputStream baos, int slave, int address, int value) {
        return crc(fillWriteSingleRegister(baos, slave, address, value));
    }

    public static byte[] fillRtuWriteSingleRegister(int slave, int address, int value) {
        return fillRtuWriteSingleRegister(new ByteArrayOutputStream(), slave, address, value).toByteArray();
    }

    /**
     * Adds neither CRC nor any header, so the bytes match fillWriteSingleRegister exactly.
     */
    public static ByteArrayOutputStream fillTcpWriteSingleRegister(ByteArrayOutputStream baos, int slave, int address, int value) {
        return fillWriteSingleRegister(baos, slave, address, value);
    }

    public static byte[] fillTcpWriteSingleRegister(int slave, int address, int value) {
        return fillTcpWriteSingleRegister(new ByteArrayOutputStream(), slave, address, value).toByteArray();
    }

    public static ByteArrayOutputStream fillWriteMultipleRegisters(ByteArrayOutputStream baos, int slave, int address, int[] values) {
        baos.write(slave);
        baos.write(Modbus.FC_WRITE_MULTIPLE_REGISTERS);
        writeShort(baos, address);
        writeShort(baos, values.length);
        // The register count is followed by a byte count of two per register, written as a single
        // byte so only its low eight bits are kept; three values give 06 and then each value as
        // two bytes.
        baos.write(values.length * 2);
        for(int value: values) {
            writeShort(baos, value);
        }
        return baos;
    }

    public static ByteArrayOutputStream fillRtuWriteMultipleRegisters(ByteArrayOutputStream baos, int slave, int address, int[] values) {
        return crc(fillWriteMultipleRegisters(baos, slave, address, values));
    }

    public static byte[] fillRtuWriteMultipleRegisters(int slave, int address, int[] values) {
        return fillRtuWriteMultipleRegisters(new ByteArrayOutputStream(), slave, address, values).toByteArray();
    }

    /**
     * Coil and discrete-input reads use the same address and quantity layout as register reads;
     * only the function code differs.
     */
    public static ByteArrayOutputStream fillReadCoils(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        baos.write(slave);
        baos.write(Modbus.FC_READ_COILS);
        writeShort(baos, address);
        writeShort(baos, quantity);
        return baos;
    }

    public static ByteArrayOutputStream fillRtuReadCoils(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        return crc(fillReadCoils(baos, slave, address, quantity));
    }

    public static byte[] fillRtuReadCoils(int slave, int address, int quantity) {
        return fillRtuReadCoils(new ByteArrayOutputStream(), slave, address, quantity).toByteArray();
    }

    public static ByteArrayOutputStream fillReadDiscreteInputs(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        baos.write(slave);
        baos.write(Modbus.FC_READ_DISCRETE_INPUTS);
        writeShort(baos, address);
        writeShort(baos, quantity);
        return baos;
    }

    public static ByteArrayOutputStream fillRtuReadDiscreteInputs(ByteArrayOutputStream baos, int slave, int address, int quantity) {
        return crc(fillReadDiscreteInputs(baos, slave, address, quantity));
    }

    public static byte[] fillRtuReadDiscreteInputs(int slave, int address, int quantity) {
        return fillRtuReadDiscreteInputs(new ByteArrayOutputStream(), slave, address, quantity).toByteArray();
    }

    public static ByteArrayOutputStream fillWriteSingleCoil(ByteArrayOutputStream baos, int slave, int address, int value) {
        baos.write(slave);
        baos.write(Modbus.FC_WRITE_SINGLE_COIL);
        writeShort(baos, address);
        // A coil state goes on the wire as 0xFF00 for on and 0x0000 for off, and any non-zero
        // value counts as on, so both 1 and 5 send FF 00.
        writeShort(baos, value != 0 ? 0xFF00 : 0x0000);
        return baos;
    }

    public static ByteArrayOutputStream fillRtuWriteSingleCoil(ByteArrayOutputStream baos, int slave, int address, int value) {
        return crc(fillWriteSingleCoil(baos, slave, address, value));
    }

    public static byte[] fillRtuWriteSingleCoil(int slave, int address, int value) {
        return fillRtuWriteSingleCoil(new ByteArrayOutputStream(), slave, address, value).toByteArray();
    }

    public static ByteArrayOutputStream fillTcpWriteSingleCoil(ByteArrayOutputStream baos, int slave, int address, int value) {
        return fillWriteSingleCoil(baos, slave, address, value);
    }

    public static byte[] fillTcpWriteSingleCoil(int slave, int address, int value) {
        return fillTcpWriteSingleCoil(new ByteArrayOutputStream(), slave, address, value).toByteArray();
    }

    public static ByteArrayOutputStream fillWriteMultipleCoils(ByteArrayOutputStream baos, int slave, int address, int[] values) throws IOException {
        baos.write(slave);
        baos.write(Modbus.FC_WRITE_MULTIPLE_COILS);
        writeShort(baos, address);
        writeShort(baos, values.length);
        // Coils are packed eight per byte by toBytes, and the packed length is written before
        // them; values {1,0,1} give count 00 03, byte count 01, data 05. The throws clause comes
        // from write(byte[]), which ByteArrayOutputStream inherits from OutputStream.
        byte[] bytes = toBytes(values);
        baos.write(bytes.length);
        baos.write(bytes);
        return baos;
    }

    public static ByteArrayOutputStream fillRtuWriteMultipleCoils(ByteArrayOutputStream baos, int slave, int address, int[] values) throws IOException {
        return crc(fillWriteMultipleCoils(baos, slave, address, values));
    }

    public static byte[] fillRtuWriteMultipleCoils(int slave, int address, int[] values) throws IOException {
        return fillRtuWriteMultipleCoils(new ByteArrayOutputStream(), slave, address, values).toByteArray();
    }

}
