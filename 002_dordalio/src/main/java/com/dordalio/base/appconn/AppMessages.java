/*
 * Factories for the four message kinds, each stamped with protocol VERSION, plus the call and
 * element codes that register and echo use.
 */
package com.dordalio.base.appconn;

public abstract class AppMessages {
    public static final byte VERSION = 0x20;
    public static final byte FAILED = 0x00;
    public static final byte ACCEPTED = 0x01;
    public static final int ECHO_CALL = 0x00;
    public static final int REGISTER_CALL = 0x01;
    public static final int LOCAL_ID_IE = 0x00;
    public static final int REMOTE_ID_IE = 0x01;
    public static final int INDEX_IE = 0x02;
    public static final int RET_IE = 0x00;

    /**
     * Type bytes: 0x00 async call, 0x10 async return, 0x20 sync call, 0x30 sync return. BinConn
     * reads bit 0x20 as sync and bit 0x10 as return.
     */
    public static Message newAsyncCall(int code, IE... ies) {
        return new Message(VERSION, (byte) 0x00, code, ies);
    }

    public static Message newAsyncRet(int code, IE... ies) {
        return new Message(VERSION, (byte) 0x10, code, ies);
    }

    public static Message newCall(int code, IE... ies) {
        return new Message(VERSION, (byte) 0x20, code, ies);
    }

    /**
     * BinConn reads no code byte for a sync return, and this factory fixes its code at 0.
     */
    public static Message newRet(IE... ies) {
        return new Message(VERSION, (byte) 0x30, 0, ies);
    }
}
