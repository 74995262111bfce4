package com.dordalio.common.appconn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message exchanged between components. Type bit 0x20 marks a sync message carrying an id, and
 * bit 0x10 marks a ret. Wire form, as BinConn reads it: version; type with the size of the length
 * field in its low two bits; id (4 bytes) for sync; time to live (1 byte, seconds) for a sync call;
 * code (1 byte) unless a sync ret; length in 0, 1 or 2 bytes; the bytes of each ie.
 * <br><br>
 */
public class Message {
    /** Time to live of a new sync call, in seconds. */
    public static final short DEFAULT_TIME_TO_LIVE = 8;

    private final byte version;
    private final byte type;
    private Integer id;
    private final Short timeToLive;
    private final int code;
    private final List<Ie> ies;

    /**
     * Constructor of a msg to send.
     *
     * @param version The app version.
     * @param type The msg type, one of 0x00 async call, 0x10 async ret, 0x20 sync call, 0x30 sync ret.
     * @param code The msg code.
     * @param ies The information elements.
     */
    public Message(byte version, byte type, int code, Ie... ies) {
        this.version = version;
        this.type = type;
        id = null;
        timeToLive = (type == 0x20) ? DEFAULT_TIME_TO_LIVE : null;
        this.code = code;
        this.ies = new ArrayList<>(Arrays.asList(ies));
    }

    /**
     * Constructor of a received msg, decoding its value into ies.
     */
    Message(byte version, byte type, Integer id, Short timeToLive, int code, byte[] value) {
        this.version = version;
        this.type = type;
        this.id = id;
        this.timeToLive = timeToLive;
        this.code = code;
        ies = new ArrayList<>();
        int index = 0;
        while (index < value.length) {
            byte ieType = (byte) (value[index] & 0xfc);
            int lLength = value[index] & 0x03;
            int ieCode = value[index + 1] & 0xff;
            index += 2;
            int length;
            if (ieType == Ie.TYPE.BYTE.getType()) {
                length = 1;
            } else if (ieType == Ie.TYPE.SHORT.getType()) {
                length = 2;
            } else if (ieType == Ie.TYPE.INT.getType()) {
                length = 4;
            } else if (ieType == Ie.TYPE.LONG.getType()) {
                length = 8;
            } else if (ieType == Ie.TYPE.BYTE_ARRAY.getType()) {
                length = 0;
                for (int i = 0; i < lLength; i++) {
                    length = (length << 8) + (value[index++] & 0xff);
                }
            } else {
                throw new IllegalArgumentException("illegal ie type " + ieType);
            }
            byte[] ieValue = Arrays.copyOfRange(value, index, index + length);
            index += length;
            if (ieType == Ie.TYPE.BYTE.getType()) {
                ies.add(new ByteIe(ieCode, ieValue));
            } else if (ieType == Ie.TYPE.SHORT.getType()) {
                ies.add(new ShortIe(ieCode, ieValue));
            } else if (ieType == Ie.TYPE.INT.getType()) {
                ies.add(new IntIe(ieCode, ieValue));
            } else if (ieType == Ie.TYPE.LONG.getType()) {
                ies.add(new LongIe(ieCode, ieValue));
            } else {
                ies.add(new ByteArrayIe(ieCode, ieValue));
            }
        }
    }

    public byte[] getBytes() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (Ie ie : ies) {
            value.writeBytes(ie.getBytes());
        }
        int length = value.size();
        byte lLength = (byte) (length == 0 ? 0 : length <= 255 ? 1 : 2);
        if (length > 65535) {
            throw new IndexOutOfBoundsException("illegal length " + length);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(version);
        b.write(type | lLength);
        if (isSync()) {
            b.write(id >> 24);
            b.write(id >> 16);
            b.write(id >> 8);
            b.write(id);
            if (isCall()) {
                b.write(timeToLive);
            }
        }
        if (isAsync() || isCall()) {
            b.write(code);
        }
        if (lLength == 2) {
            b.write(length >> 8);
        }
        if (lLength > 0) {
            b.write(length);
        }
        b.writeBytes(value.toByteArray());
        return b.toByteArray();
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder("<message version=\"");
        sb.append(version);
        sb.append("\" type=\"");
        sb.append(type);
        if (id != null) {
            sb.append("\" id=\"");
            sb.append(id);
        }
        if (timeToLive != null) {
            sb.append("\" timeToLive=\"");
            sb.append(timeToLive);
        }
        sb.append("\" code=\"");
        sb.append(code);
        sb.append("\">");
        sb.append("\r\n");
        for (Ie ie : ies) {
            sb.append(ie.toXML());
        }
        sb.append("</message>");
        sb.append("\r\n");
        return sb.toString();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Short getTimeToLive() {
        return timeToLive;
    }

    public int getCode() {
        return code;
    }

    public boolean isAsync() {
        return (type & 0x20) == 0x00;
    }

    public boolean isSync() {
        return (type & 0x20) == 0x20;
    }

    public boolean isCall() {
        return (type & 0x10) == 0x00;
    }

    public boolean isRet() {
        return (type & 0x10) == 0x10;
    }

    private <T extends Ie> T getIe(int code, Class<T> ieClass) {
        for (Ie ie : ies) {
            if (ie.getCode() == code && ieClass.isInstance(ie)) {
                return ieClass.cast(ie);
            }
        }
        return null;
    }

    public Byte getByte(int code) {
        ByteIe ie = getIe(code, ByteIe.class);
        return ie != null ? ie.getValue() : null;
    }

    public Short getShort(int code) {
        ShortIe ie = getIe(code, ShortIe.class);
        return ie != null ? ie.getValue() : null;
    }

    public Integer getInt(int code) {
        IntIe ie = getIe(code, IntIe.class);
        return ie != null ? ie.getValue() : null;
    }

    public Long getLong(int code) {
        LongIe ie = getIe(code, LongIe.class);
        return ie != null ? ie.getValue() : null;
    }

    public byte[] getByteArray(int code) {
        ByteArrayIe ie = getIe(code, ByteArrayIe.class);
        return ie != null ? ie.getValue() : null;
    }
}
