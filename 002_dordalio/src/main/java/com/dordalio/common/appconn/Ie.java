package com.dordalio.common.appconn;

/**
 * An information element of a message: a type byte, a one-byte code and a value. The low two bits
 * of a type byte are left clear for ByteArrayIe, which puts the size of its length field there.
 */
public interface Ie {
    enum TYPE {
        BYTE((byte) 0x04, "byte"),
        SHORT((byte) 0x08, "short"),
        INT((byte) 0x0c, "int"),
        LONG((byte) 0x10, "long"),
        BYTE_ARRAY((byte) 0x14, "byteArray");

        private final byte type;
        private final String name;

        private TYPE(byte type, String name) {
            this.type = type;
            this.name = name;
        }

        public byte getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    byte getType();

    int getCode();

    byte[] getBytes();

    String toXML();
}
