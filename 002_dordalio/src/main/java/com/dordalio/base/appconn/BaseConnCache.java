/*
 * Holds a set of connections, unique by connId and connIndex, and a shared iterator that
 * nextOnline walks round-robin across calls. Every add or remove starts a fresh iterator, and
 * getSet returns a copy for callers that loop over the members.
 */
package com.dordalio.base.appconn;

import java.util.HashSet;
import java.util.Iterator;

/**
 * BaseConnCache class
 */
class BaseConnCache {
    private final HashSet<BaseConn> baseConnSet;
    private Iterator<BaseConn> baseConnIterator;

    BaseConnCache(){
        baseConnSet = new HashSet<>();
        baseConnIterator = baseConnSet.iterator();
    }
    synchronized void add(BaseConn baseConn){
        if (baseConn != null){
            // HashSet.add keeps an existing equal element, so the old one is removed first to let
            // the new object take its place.
            baseConnSet.remove(baseConn);
            baseConnSet.add(baseConn);
            // A fresh iterator avoids ConcurrentModificationException after the change, at the
            // cost of restarting the round from the beginning.
            baseConnIterator = baseConnSet.iterator();
        }
    }
    // Round-robin over the set, restarting the iterator when exhausted,
    // until an online conn is found or every conn has been checked once.
    BaseConn nextOnline(){
        BaseConn baseConn = null;
        BaseConn tmpBaseConn;
        // Counts the connections checked so far. An empty set skips the loop, and the method
        // returns null.
        int connIndex = 0;

        while(connIndex < size()){
            synchronized(this){
                if (baseConnIterator.hasNext()) {
                    tmpBaseConn = baseConnIterator.next();
                    if (tmpBaseConn.getConnState()==BaseConn.ONLINE){
                        baseConn = tmpBaseConn;
                        break;
                    }
                    connIndex++;
                }
                else
                {
                    baseConnIterator = baseConnSet.iterator();
                }
            }
        }
        return baseConn;
    }
    synchronized void remove(BaseConn baseConn){
        if (baseConn != null){
            baseConnSet.remove(baseConn);
            baseConnIterator = baseConnSet.iterator();
        }
    }
    synchronized int size(){
        return baseConnSet.size();
    }
    synchronized HashSet<BaseConn> getSet(){
        // A copy, so callers can loop over it while others add or remove.
        return new HashSet<>(baseConnSet);
    }
}
