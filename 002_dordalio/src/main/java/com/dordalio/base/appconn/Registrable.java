package com.dordalio.base.appconn;

interface Registrable<V> {
    /**
     * AbstractConn keeps this registrar and removes itself from it on interrupt.
     */
    void setRegistrar(Registrar<V> registrar);
}
