/*
 * Element holding a long, encoded as type, code and eight big-endian bytes; the byte[] constructor
 * requires exactly eight bytes.
 */
package com.dordalio.common.appconn;

import java.nio.ByteBuffer;

public class LongIe extends PrimitiveIe {
    private final long value;

    public LongIe(int code, long value) {
        super(code);
        this.value = value;
    }

    LongIe(int code, byte[] value) {
        super(code);
        if (value != null && value.length == 8) {
            // ByteBuffer defaults to big-endian, the same order getBytes writes.
            ByteBuffer bb = ByteBuffer.wrap(value);
            this.value = bb.getLong();
        } else {
            throw new IllegalArgumentException("illegal value");
        }
    }

    @Override
    public byte getType() {
        return TYPE.LONG.getType();
    }

    @Override
    public byte[] getBytes() {
        byte[] b = new byte[1 + 1 + 8];
        b[0] = TYPE.LONG.getType();
        b[1] = code;
        ByteBuffer bb = ByteBuffer.wrap(b);
        // The absolute put at index 2 writes after type and code without moving the position; for
        // example, value 1 ends in 0x01 at b[9].
        bb.putLong(2, value);
        return b;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(TYPE.LONG.getName());
        sb.append(" ");
        sb.append("code=\"");
        sb.append(getCode());
        sb.append("\" ");
        sb.append("value=\"");
        // Printed as signed decimal.
        sb.append(value);
        sb.append("\"/>");
        sb.append("\r\n");
        return sb.toString();
    }

    public long getValue() {
        return value;
    }
}
