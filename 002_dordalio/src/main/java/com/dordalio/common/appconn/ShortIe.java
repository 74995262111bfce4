/*
 * Element holding a short, encoded as type, code and two big-endian bytes; the byte[] constructor
 * requires exactly two bytes.
 */
package com.dordalio.common.appconn;

import java.nio.ByteBuffer;

public class ShortIe extends PrimitiveIe {
    private final short value;

    public ShortIe(int code, short value) {
        super(code);
        this.value = value;
    }

    ShortIe(int code, byte[] value) {
        super(code);
        if (value != null && value.length == 2) {
            // Big-endian by ByteBuffer default, the same order getBytes writes.
            ByteBuffer bb = ByteBuffer.wrap(value);
            this.value = bb.getShort();
        } else {
            throw new IllegalArgumentException("illegal value");
        }
    }

    @Override
    public byte getType() {
        return TYPE.SHORT.getType();
    }

    @Override
    public byte[] getBytes() {
        byte[] b = new byte[1 + 1 + 2];
        b[0] = TYPE.SHORT.getType();
        b[1] = code;
        ByteBuffer bb = ByteBuffer.wrap(b);
        // The value goes to b[2] and b[3], high byte first: 300 gives 0x01 0x2c.
        bb.putShort(2, value);
        return b;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(TYPE.SHORT.getName());
        sb.append(" ");
        sb.append("code=\"");
        sb.append(getCode());
        sb.append("\" ");
        sb.append("value=\"");
        // Printed as signed decimal, so (short)0xffff shows as -1.
        sb.append(value);
        sb.append("\"/>");
        sb.append("\r\n");
        return sb.toString();
    }

    public short getValue() {
        return value;
    }
}
