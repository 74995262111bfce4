/*
 * Adds and removes V; AbstractConn.interrupt calls remove.
 */
package com.dordalio.common.appconn;

interface Registrar<V> {
    void add(V c);
    void remove(V c);
}
