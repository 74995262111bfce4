package com.dordalio.common.appconn;

/**
 * A container of messages which can be exchanged between components
 * over this app conn service.
 * <br><br>
 */
public abstract class AppMessages {
    /** The app version. */
    public static final byte VERSION = 0x20;

    /** Register status, must be one of {FAILED, ACCEPTED}. */
    public static final byte FAILED = 0x00;
    public static final byte ACCEPTED = 0x01;

    /** Registered messages calls. */
    public static final int ECHO_CALL = 0x0000;
    public static final int REGISTER_CALL = 0x0001;

    /** Registered ies. */
    public static final int LOCAL_ID_IE = 0x0000;
    public static final int REMOTE_ID_IE = 0x0001;
    public static final int INDEX_IE = 0x0002;
    public static final int RET_IE = 0x0000;

    /**
     * Creates a new async call msg of the given code.
     *
     * @param code The msg code.
     * @param ies The information elements.
     * @return The new async call msg of the given code.
     */
    public static Message newAsyncCall(int code, Ie... ies) {
        return new Message(VERSION, (byte) 0x00, code, ies);
    }

    /**
     * Creates a new async ret msg of the given code.
     *
     * @param code The msg code.
     * @param ies The information elements.
     * @return The new async ret msg of the given code.
     */
    public static Message newAsyncRet(int code, Ie... ies) {
        return new Message(VERSION, (byte) 0x10, code, ies);
    }

    /**
     * Creates a new call msg of the given code.
     *
     * @param code The msg code.
     * @param ies The information elements.
     * @return The new call msg of the given code.
     */
    public static Message newCall(int code, Ie... ies) {
        return new Message(VERSION, (byte) 0x20, code, ies);
    }

    /**
     * Creates a new ret msg.
     *
     * @param ies The information elements.
     * @return The new ret msg.
     */
    public static Message newRet(Ie... ies) {
        return new Message(VERSION, (byte) 0x30, ECHO_CALL, ies);
    }
}
