/*
 * Element holding raw bytes. It is encoded as a type byte, the code, a 0-, 1- or 2-byte big-endian
 * length and then the bytes, with the size of the length field in the type byte's low two bits. It
 * also converts bytes to and from hex for its XML form.
 */
package com.dordalio.common.appconn;

public class ByteArrayIe extends PrimitiveIe {
    /**
     * Lowercase digits, indexed by a 4-bit value.
     */
    private final static char[] hexCh = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private final byte[] value;

    public ByteArrayIe(int code, byte[] value) {
        super(code);
        if (value != null) {
            // Keeps the caller's array itself, so later changes to that array show up in getBytes
            // and getValue.
            this.value = value;
        } else {
            throw new IllegalArgumentException("illegal value");
        }
    }

    public ByteArrayIe(int code, String str) {
        super(code);
        if (str != null) {
            // Encodes with the platform default charset; a null string becomes an empty value.
            value = str.getBytes();
        } else {
            value = new byte[0];
        }
    }

    @Override
    public byte getType() {
        return TYPE.BYTE_ARRAY.getType();
    }

    @Override
    public byte[] getBytes() {
        byte[] b;
        int tmpIndex;
        // Uses the smallest length field that fits. For example, 3 bytes give 6 bytes out,
        // [type|1, code, 3, ...]; 300 bytes give [type|2, code, 0x01, 0x2c, ...]; an empty value
        // is just type and code.
        if (value.length == 0) {
            b = new byte[1 + 1];
            b[0] = TYPE.BYTE_ARRAY.getType();
            b[1] = code;
            tmpIndex = 2;
        } else if (value.length <= 255) {
            b = new byte[1 + 1 + 1 + value.length];
            b[0] = (byte) (TYPE.BYTE_ARRAY.getType() | 1);
            b[1] = code;
            b[2] = (byte) value.length;
            tmpIndex = 3;
        } else if (value.length <= 65535) {
            b = new byte[1 + 1 + 2 + value.length];
            b[0] = (byte) (TYPE.BYTE_ARRAY.getType() | 2);
            b[1] = code;
            b[2] = (byte) ((value.length >> 8) & 0xff);
            b[3] = (byte) (value.length & 0xff);
            tmpIndex = 4;
        } else {
            // A value longer than 65535 bytes cannot be framed.
            throw new IndexOutOfBoundsException("illegal length " + value.length);
        }
        System.arraycopy(value, 0, b, tmpIndex, value.length);
        return b;
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder("<");
        sb.append(TYPE.BYTE_ARRAY.getName());
        sb.append(" ");
        sb.append("code=\"");
        sb.append(getCode());
        sb.append("\" ");
        sb.append("value=\"");
        sb.append(getHexString());
        sb.append("\"/>");
        sb.append("\r\n");
        return sb.toString();
    }

    public byte[] getValue() {
        return value;
    }

    public String getString() {
        // Decodes with the platform default charset, the same one the String constructor uses.
        return new String(value);
    }

    public String getHexString() {
        return toHexString(value);
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte tmpByte : b) {
            // The mask after the shift drops sign extension: (byte)0xa0 yields 'a' then '0'.
            sb.append(hexCh[(tmpByte >> 4) & 0x0f]);
            sb.append(hexCh[tmpByte & 0x0f]);
        }
        return sb.toString();
    }

    private static byte hexToByte(char ch) {
        if ('0' <= ch && ch <= '9') {
            return (byte) (ch - '0');
        } else if ('a' <= ch && ch <= 'f') {
            return (byte) (ch - 'a' + 10);
        } else if ('A' <= ch && ch <= 'F') {
            return (byte) (ch - 'A' + 10);
        } else {
            // -1 marks a non-hex character; valid digits are 0..15, so it cannot clash with one.
            return -1;
        }
    }

    public static byte[] toByteArray(String s) {
        int len = s.length();
        if ((len & 0x01) == 0) {
            byte[] b = new byte[len >> 1];
            for (int i = 0; i < len; i += 2) {
                byte h = hexToByte(s.charAt(i));
                byte l = hexToByte(s.charAt(i + 1));
                if (h != -1 && l != -1) {
                    // For example, "A0" gives h 10 and l 0, so (10<<4)+0 = 160, stored as
                    // (byte)-96. Upper and lower case are both accepted.
                    b[i >> 1] = (byte) ((h << 4) + l);
                } else {
                    throw new IllegalArgumentException("illegal character " + s);
                }
            }
            return b;
        } else {
            throw new IllegalArgumentException("illegal string length " + s);
        }
    }
}
