/*
 * Opens a fixed-size pool of outgoing connections to one server address, each binary or XML as
 * chosen by properties. It keeps them in a cache from which nextOnline hands out an online one in
 * turn. Properties are parsed and checked first, and any bad value makes the constructor throw. A
 * connection that fails to open stays in the cache offline. An optional timer rebuilds offline
 * connections every 8 s under the same index and records whether any connection is online as the
 * client state.
 */
package com.dordalio.base.appconn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AppClient class
 */
public class AppClient {
    public static final int OFFLINE = 0;   
    public static final int ONLINE = 1;
    public static final String FORMAT = "format";
    public static final byte BIN = 0;
    public static final byte XML = 1;
    public static final String ADDRESS = "address";
    public static final String PORT = "port";
    public static final String SIZE = "size";
    public static final String REGISTRABLE = "registrable";
    public static final String FAIL_SAFE = "failSafe";
    /**
     * Used both as the first delay and as the period of the fail-safe timer, in milliseconds.
     */
    public static final int FAIL_SAFE_PERIOD = 8000;//8s

    private final int clientId;
    /**
     * volatile because the fail-safe timer thread writes it while callers read it.
     */
    private volatile int clientState;

    private final BaseConnCache baseConnCache;

    private byte format;
    private InetAddress address;
    private int port;
    private int size;
    private boolean registrable;
    private boolean failSafe;
    private Timer failSafeTimer;
    
    @SuppressWarnings("CallToThreadStartDuringObjectConstruction")
    public AppClient(int clientId, Properties properties,
            TypeCollection typeCollection, ActionCollection actionCollection)
        throws Exception{
        this.clientId = clientId;
        setClientState(OFFLINE);
        baseConnCache = new BaseConnCache();
        if (setProperties(properties)){
            BaseConn baseConn;
            Socket socket; 

            // Creates size connections with connIndex 0 to size-1. The clientId is passed as each
            // connection's connId, so all of them share one id and differ only by index.
            for (int connIndex=0; connIndex < size; connIndex++){
                socket = null;
                try {
                    socket = new Socket(address, port);
                } catch (IOException ioe){
                    Logger.getLogger("com.dordalio.base.appconn").log(Level.SEVERE,
                            ioe.getMessage());
                }
                baseConn = null;
                if (format==BIN){
                    baseConn = new BinAppConn(typeCollection, actionCollection,
                            socket, clientId, connIndex, registrable);
                } else if (format==XML){
                    baseConn = new XMLAppConn(typeCollection, actionCollection,
                            socket, clientId, connIndex, registrable);
                }
                // The client counts as online as soon as one connection is.
                if (baseConn.getConnState()==BaseConn.ONLINE)
                {
                    setClientState(ONLINE);
                }
                // Added even when offline so the fail-safe task can find it and rebuild it by its
                // index.
                baseConnCache.add(baseConn);
            }
            if (failSafe){
                failSafeTimer = new Timer("failSafeTimer");
                failSafeTimer.scheduleAtFixedRate(new FailSafeTimerTask(),
                        FAIL_SAFE_PERIOD, FAIL_SAFE_PERIOD);
            }
        }
        else
        {
            throw new Exception("properties not well defined");
        }
    }
    private boolean setProperties(Properties properties){
        if (properties != null){
            try {
                // Defaults are format 0 (binary), port BaseConn.DEFAULT_PORT, size 8, and
                // registrable and failSafe both true. Only 0 and 1 are accepted as format.
                format = Byte.parseByte(properties.getProperty(FORMAT,
                        String.valueOf(BIN)));
                if (format != BIN && format != XML){
                    System.err.println("format not well defined");
                    return false;
                }
            } catch (NumberFormatException nfe){
                System.err.println("format not well defined");
                return false;
            }
            try {
                String strAddress = properties.getProperty(ADDRESS);
                // With no address property, getByName receives null and resolves to the loopback
                // address.
                address = InetAddress.getByName(strAddress);
            } catch (UnknownHostException uhe){
                System.err.println("address not well defined");
                return false;
            }
            try {
                port = Integer.parseInt(properties.getProperty(PORT,
                        String.valueOf(BaseConn.DEFAULT_PORT)));
            } catch (NumberFormatException nfe){
                System.err.println("port not well defined");
                return false;
            }
            try {
                size = Integer.parseInt(properties.getProperty(SIZE, "8"));
            } catch (NumberFormatException nfe){
                System.err.println("size not well defined");
                return false;
            }
            // parseBoolean yields false for any text other than "true" in any case, so these two
            // settings never fail.
            registrable = Boolean.parseBoolean(
                    properties.getProperty(REGISTRABLE, "true"));
            failSafe = Boolean.parseBoolean(
                    properties.getProperty(FAIL_SAFE, "true"));
            return true;
        }
        System.err.println("null properties");
        return false;
    }
    public void clear(){
        setClientState(OFFLINE);
        // The timer is cancelled first so its task cannot rebuild connections while they are being
        // closed.
        if (failSafeTimer != null)
        {
            failSafeTimer.cancel();
        }
        // Iterates a copy from getSet, so changes to the cache during clear do not disturb the
        // loop.
        for(BaseConn baseConn : baseConnCache.getSet()){
            baseConn.clear();
        }
    }
    public BaseConn nextOnline(){
        return baseConnCache.nextOnline();
    }
    public int getClientId(){
        return clientId;
    }
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    private void setClientState(int clientState){
        this.clientState = clientState;
    }
    public int getClientState(){
        return clientState;
    }
    /**
     * Runs on the timer thread. For each offline connection it opens a new socket and builds a
     * replacement with the same collections, clientId and index.
     */
    private class FailSafeTimerTask extends TimerTask{

        @Override
        public void run() {
            boolean online = false;
            for (BaseConn baseConn : baseConnCache.getSet()){
                if (baseConn.getConnState()!=BaseConn.ONLINE)
                {                    
                    Socket socket = null;
                    try {
                        socket = new Socket(address, port);
                    } catch (IOException ioe){
                        Logger.getLogger("com.dordalio.base.appconn").log(Level.SEVERE,
                                ioe.getMessage());
                    }

                    BaseConn tmpBaseConn = null;
                    if (format==BIN)
                    {
                        tmpBaseConn = new BinAppConn(baseConn.getTypeCollection(),
                                baseConn.getActionCollection(),
                                socket, clientId, baseConn.getConnIndex(),
                                registrable);
                    }
                    else if (format==XML)
                    {
                        tmpBaseConn = new XMLAppConn(baseConn.getTypeCollection(),
                                baseConn.getActionCollection(),
                                socket, clientId, baseConn.getConnIndex(),
                                registrable);
                    }
                    // A replacement that comes online is added to the cache, where its equal
                    // connId and connIndex make it replace the offline one. A replacement that
                    // fails is dropped.
                    if (tmpBaseConn.getConnState()==BaseConn.ONLINE){
                        baseConnCache.add(tmpBaseConn);
                        online = true;
                    }
                } else {
                    online = true;
                }
            }
            // The state becomes ONLINE if at least one connection was already online or was
            // rebuilt in this pass, and OFFLINE otherwise.
            if (online){
                setClientState(ONLINE);
            } else {
                setClientState(OFFLINE);
            }
        }
    }
}
