/*
 * Base for fixed-size elements; it checks that the element code is in 0..255 and stores it as one
 * byte.
 */
package com.dordalio.common.appconn;

abstract class PrimitiveIe implements Ie {
    protected final byte code;

    protected PrimitiveIe(int code) {
        if (code >= 0 && code <= 255) {
            this.code = (byte) code;
        } else {
            throw new IllegalArgumentException("illegal code " + code);
        }
    }

    @Override
    public int getCode() {
        // Masks back to unsigned: code 200 is stored as (byte)-56 and returned as 200.
        return (code & 0xff);
    }
}
