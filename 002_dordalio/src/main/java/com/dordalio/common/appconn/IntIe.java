package com.dordalio.common.appconn;

import java.nio.ByteBuffer;

/**
 * Fixed 6-byte encoding: type, code, then a 4-byte big-endian value.
 */
public class IntIe extends PrimitiveIe {
    private final int value;

    public IntIe(int code, int value) {
        super(code);
        this.value = value;
    }

    /**
     * Decodes a received value, which must be exactly 4 bytes, e.g. 0x00 0x00 0x01 0x2c gives 300.
     */
    IntIe(int code, byte[] value) {
        super(code);
        if (value != null && value.length == 4) {
            ByteBuffer bb = ByteBuffer.wrap(value);
            this.value = bb.getInt();
        } else {
            throw new IllegalArgumentException("illegal value");
        }
    }

    @Override
    public byte getType() {
        return TYPE.INT.getType();
    }

    @Override
    public byte[] getBytes() {
        byte[] b = new byte[1 + 1 + 4];
        b[0] = TYPE.INT.getType();
        b[1] = code;
        ByteBuffer bb = ByteBuffer.wrap(b);
        // Offset 2 skips type and code; e.g. -1 is written as ff ff ff ff.
        bb.putInt(2, value);
        return b;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(TYPE.INT.getName());
        sb.append(" ");
        sb.append("code=\"");
        sb.append(getCode());
        sb.append("\" ");
        sb.append("value=\"");
        sb.append(value);
        sb.append("\"/>");
        sb.append("\r\n");
        return sb.toString();
    }

    public int getValue() {
        return value;
    }
}
