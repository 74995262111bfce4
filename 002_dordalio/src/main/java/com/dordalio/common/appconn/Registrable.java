/*
 * Receives the Registrar; AbstractConn later calls its remove.
 */
package com.dordalio.common.appconn;

interface Registrable<V> {
    void setRegistrar(Registrar<V> registrar);
}
