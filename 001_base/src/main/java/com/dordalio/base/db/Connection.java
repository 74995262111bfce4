/*
 * Wraps one JDBC connection with two flags read by the pool: connState tells whether the link is
 * open, and state tells whether a caller holds it. Opening sets ONLINE. close, called directly or
 * after errors reported through addConnException, sets OFFLINE so the pool replaces the
 * connection.
 */
package com.dordalio.base.db;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Connection {
    
    /**
     * Reported errors after which addConnException closes the connection.
     */
    private static final int MAX_CONN_EXCEPTION = 2;
    private static final int VALID_TIMEOUT = 1;                    
    
    static final byte OFFLINE = 0;
    static final byte ONLINE = 1;
    
    public static final byte IDLE = 0;
    public static final byte BUSY = 1;
    
    private java.sql.Connection connection;
    private int connException = 0;
    /**
     * Volatile, so a setState or close from one thread is seen by pool and timer threads.
     */
    private volatile byte connState = OFFLINE;
    private volatile byte state = IDLE;

    public Connection(String url, String user, String password) throws SQLException {
        connection = DriverManager.getConnection(url, user, password);
        connState = ONLINE;         
        
        String msg = url + " online";
        Logger.getLogger("com.dordalio.base.db").log(Level.INFO, msg);                
    }
    
    public void close() {
        
        setConnState(OFFLINE);
        
        try {
            connection.close();
        }
        catch(SQLException sqle) {
        }        
    }
    
    public void commit()throws SQLException {
        connection.commit();
    }
    
    public Statement createStatement()throws SQLException {
        return connection.createStatement();
    }
    
    /**
     * False after close, when the driver reports the link dead within VALID_TIMEOUT seconds, or on
     * an SQLException.
     */
    public boolean isValid() {
        
        try {
            if(getConnState() == ONLINE) {                
                if(connection.isValid(VALID_TIMEOUT)) {                    
                    return true;
                }
           
            }            
        }
        catch(SQLException sqle) {            
        }
                
        return false;
    }
    
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }
    
    public void setAutoCommit(boolean autoCommit)throws SQLException {
        connection.setAutoCommit(autoCommit);
    }
    
    /**
     * The counter never resets: the second error closes, and later ones do not close again.
     */
    public void addConnException() {
        
        if(++connException == MAX_CONN_EXCEPTION) {
            close();            
        }        
    }

    void setConnState(byte connState) {
        this.connState = connState;
    }

    byte getConnState() {
        return connState;
    }

    /**
     * The pool sets BUSY when handing the connection out; the caller must set IDLE for it to be
     * handed out again.
     */
    public void setState(byte state) {
        this.state = state;
    }
    
    public byte getState() {
        return state;
    }   
}
