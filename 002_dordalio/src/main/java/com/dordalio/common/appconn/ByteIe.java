/*
 * Single-byte element, encoded as three bytes (type, code, value) with no length field; the byte[]
 * constructor accepts exactly one byte.
 */
package com.dordalio.common.appconn;

public class ByteIe extends PrimitiveIe {
    private final byte value;

    public ByteIe(int code, byte value) {
        super(code);
        this.value = value;
    }

    ByteIe(int code, byte[] value) {
        super(code);
        if (value != null && value.length == 1) {
            this.value = value[0];
        } else {
            throw new IllegalArgumentException("illegal value");
        }
    }

    @Override
    public byte getType() {
        return TYPE.BYTE.getType();
    }

    @Override
    public byte[] getBytes() {
        byte[] b = new byte[1 + 1 + 1];
        b[0] = TYPE.BYTE.getType();
        b[1] = code;
        b[2] = value;
        return b;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(TYPE.BYTE.getName());
        sb.append(" ");
        sb.append("code=\"");
        sb.append(getCode());
        sb.append("\" ");
        sb.append("value=\"");
        // The value is printed as signed decimal, so (byte)0xff shows as -1.
        sb.append(value);
        sb.append("\"/>");
        sb.append("\r\n");
        return sb.toString();
    }

    public byte getValue() {
        return value;
    }
}
