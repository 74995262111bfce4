/*
 * Keeps a fixed number of Connection objects and hands each to one caller at a time. getConnection
 * scans the slots round-robin from a shared cursor under a fair lock. It claims an ONLINE and IDLE
 * connection by marking it BUSY, and it reopens any OFFLINE slot it passes. A timer task checks
 * every slot hourly and reopens those that are OFFLINE or fail isValid. close cancels the timer
 * and closes every connection.
 */
package com.dordalio.base.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionPool {
            
    private final String url;
    private final String user;
    private final String password;
    private final short size;

    /**
     * Rounds of size slot visits before getConnection gives up, with a 64 ms sleep after each
     * round.
     */
    private static final int MAX_LIST_SCAN = 8;
    /**
     * One hour; the first check runs one hour after construction.
     */
    private static final int CHECK_PERIOD = 60 * 60 * 1000; //ms    

    private ArrayList<Connection> connectionList;
    private final Lock connectionListLock;
    /**
     * Round-robin cursor shared by all callers, guarded by connectionListLock.
     */
    private int index;
    private Timer checkTimer;

    /**
     * Loads the driver class by name. Failing to open any of the size connections closes those
     * already opened and aborts construction. size must be at least 1, since getConnection reads
     * slot index without a bounds check.
     */
    public ConnectionPool(String className, String url, String user, String password, short size) throws Exception {

        Class.forName(className);
        
        this.url = url;
        this.user = user;
        this.password = password;
        this.size = size;

        connectionList = new ArrayList<>(size);
        // Fair lock: waiting threads acquire it in arrival order.
        connectionListLock = new ReentrantLock(true);

        index = 0;                
        try {
            // index counts the opened connections here, so on failure close sees only those;
            // checkTimer is still null at that point.
            while(index < size) {
                connectionList.add(new Connection(url, user, password));
                index++;
            }
        }
        catch(SQLException sqle) {
            close();
            throw sqle;
        }
        index = 0;        

        // Timer(String) starts a non-daemon thread that runs until close cancels it.
        checkTimer = new Timer(getClass().getName());
        checkTimer.scheduleAtFixedRate(new CheckTimerTask(), CHECK_PERIOD, CHECK_PERIOD);        
        
    }    
        
    public void close() {
        
        if(checkTimer != null) {
            checkTimer.cancel();
        }
        
        connectionListLock.lock();
        try {            
            for(Connection connection:connectionList) {
                connection.close();
            }
        }
        finally {
            connectionListLock.unlock();
        }
    }
            
    /**
     * Returns only a connection this call switched from IDLE to BUSY. Example with size 4: up to
     * 32 visits and 8 sleeps, about 512 ms of waiting, before the exception.
     */
    public Connection getConnection() throws Exception {
                
        Connection connection;
        int listScan = 0;
        short tmpIndex = 0;
                        
        while(listScan < MAX_LIST_SCAN) {
        
            connectionListLock.lock();
            try {
                // Each visit takes and releases the lock, so other callers may move the shared
                // cursor in between; tmpIndex counts this call's visits, not distinct slots.
                connection = connectionList.get(index);                                

                if(connection.getConnState() == Connection.ONLINE) {
                    
                    if(connection.getState() == Connection.IDLE) {                         
                        connection.setState(Connection.BUSY);                        
                        return connection;
                    }
                }
                else {
                    
                    // A reopened slot is not handed out on this visit. If reopening fails, the
                    // closed connection stays OFFLINE in the slot and is retried on a later visit.
                    connection.close();

                    try{
                        connectionList.set(index, new Connection(url, user, password));
                    }
                    catch(SQLException sqle) {
                        Logger.getLogger("com.dordalio.base.db").logp(Level.WARNING, getClass().getName(), "getConnection", sqle.getMessage(), sqle);
                    }

                }

                if(++index == size) {
                    index = 0;
                }
            }
            finally {
                connectionListLock.unlock();
            }                        
            
            tmpIndex++;
            
            if(tmpIndex == size) {

                tmpIndex = 0;
                listScan++;
                
                try {
                    Thread.sleep(64);
                }
                catch(InterruptedException ie) {                    
                    // The restored flag makes each later sleep in this call throw at once, so the
                    // remaining rounds run without pausing.
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        throw new Exception(url + " max scan");
    }      

    private class CheckTimerTask extends TimerTask {

        public CheckTimerTask() {
        }

        @Override
        public void run() {
            
            Connection connection;                

            for(int index = 0; index < size; index++) {                    
                
                // Each slot is checked under the pool lock, so getConnection never hands out a
                // slot that is being closed or replaced.
                connectionListLock.lock();
                try {
                    connection = connectionList.get(index);
                    
                    if(connection.getConnState() != Connection.ONLINE || !connection.isValid()) {
                        connection.close();

                        try {
                            connectionList.set(index, new Connection(url, user, password));
                        }
                        catch(SQLException sqle) {
                            Logger.getLogger("com.dordalio.base.db").logp(Level.WARNING, getClass().getName(), "run", sqle.getMessage(), sqle);
                        }
                    }
                }
                finally {
                    connectionListLock.unlock();
                }
            }
        }
    }    
}
