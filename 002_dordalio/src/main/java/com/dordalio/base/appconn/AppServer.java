/*
 * Listens on a configured port, checks each incoming connection's source address against an allow
 * list, and builds a binary or XML connection for each accepted socket. Connections are not stored
 * when accepted. A connection that registers calls add through this RegisterHandler, which groups
 * connections by connId, and a connection that is cleared calls remove. nextOnline picks an online
 * connection for a given client id in turn. clear closes every registered connection and then the
 * listening socket, which ends the accept loop.
 */
package com.dordalio.base.appconn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AppServer class
 */
public class AppServer implements RegisterHandler, Runnable {
    public static final String FORMAT = "format";
    public static final byte BIN = 0;
    public static final byte XML = 1;
    public static final String BIND_ADDRESS = "bindAddress";
    public static final String PORT = "port";
    public static final String SOURCES = "sources";
    public static final String ALL = "all";
    public static final String BACKLOG = "backlog";

    private final TypeCollection typeCollection;
    private final ActionCollection actionCollection;

    private ServerSocket serverSocket;

    /**
     * Maps each connId to the cache of that client's connections. Reads and writes synchronize on
     * the map itself.
     */
    private final HashMap<Integer, BaseConnCache> baseConnCacheMap;

    private byte format;
    private InetAddress bindAddress;
    private int port;
    private HashSet<InetAddress> sources = new HashSet<>();
    /**
     * True when the sources property allows every address, in which case the sources set is not
     * consulted.
     */
    private boolean all = false;
    private int backlog;

    @SuppressWarnings("CallToThreadStartDuringObjectConstruction")
    public AppServer(Properties properties, TypeCollection typeCollection,
            ActionCollection actionCollection)
        throws Exception{
        this.typeCollection = typeCollection;
        this.actionCollection = actionCollection;
        baseConnCacheMap = new HashMap<>();
        if (setProperties(properties)){            
            // A null bindAddress makes the ServerSocket listen on all local addresses.
            serverSocket = new ServerSocket(port, backlog, bindAddress);
            if (serverSocket != null && serverSocket.isBound())
            {                
                // The accept loop runs on its own thread so that the constructor can return.
                new Thread(this, getClass().getName()).start();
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
                // Defaults are format 0 (binary), bind to all, port BaseConn.DEFAULT_PORT, sources
                // all and backlog 32768.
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
                String strBindAddress = properties.getProperty(BIND_ADDRESS,
                        ALL);
                if (strBindAddress.equals(ALL)){
                    bindAddress = null;
                } else {
                    bindAddress = InetAddress.getByName(strBindAddress);
                }
            } catch (UnknownHostException uhe){
                System.err.println("bindAddress not well defined");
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
                String strSources = properties.getProperty(SOURCES, ALL);
                // Sources are split on single whitespace characters. Only a first token of all
                // allows everyone; otherwise each token is resolved, and one unknown host fails
                // the whole setting.
                String[] sourcesArray = strSources.split("\\s");
                if (sourcesArray.length > 0){
                    if (sourcesArray[0].equals(ALL)) {
                        all = true;
                    } else {
                        for(String source : sourcesArray){
                            sources.add(InetAddress.getByName(source));
                        }
                    }
                }
            } catch (UnknownHostException uhe){
                System.err.println("sources not well defined");                
                return false;
            }
            if (!all && sources.isEmpty()){
                System.err.println("sources not well defined");
                return false;
            }
            try {
                backlog = Integer.parseInt(properties.getProperty(BACKLOG,
                        "32768"));
            } catch (NumberFormatException nfe){
                System.err.println("backlog not well defined");
                return false;
            }
            return true;
        }
        System.err.println("null properties");
        return false;
    }
    public void clear(){
        synchronized(baseConnCacheMap){
            for(BaseConnCache baseConnCache : baseConnCacheMap.values())
            {
                for(BaseConn baseConn : baseConnCache.getSet())
                {
                    // Runs under the map lock. Each clear calls back into remove, which takes the
                    // same lock again on this thread because Java locks are reentrant.
                    baseConn.clear();
                }
            }
        }
        try {
            // Closing the socket makes a blocked accept throw. The loop logs the exception and
            // then stops because the socket is closed.
            serverSocket.close();
        } catch (IOException ioe){}
    }
    @Override
    public void run(){
        Socket socket;
        BaseConn baseConn;

        while(serverSocket != null && serverSocket.isBound() &&
                !serverSocket.isClosed()){
            try {
                socket = serverSocket.accept();

                // The peer's address must be in the allow list unless all is set. Rejected sockets
                // are logged and closed.
                if (!all && !sources.contains(socket.getInetAddress())){
                    Logger.getLogger("com.dordalio.base.appconn").logp(
                            Level.WARNING,
                            getClass().getName(),
                            "run", "conn from " +
                            socket.getInetAddress().getHostAddress() +
                            " rejected");
                    socket.close();
                    continue;
                }

                // The new connection starts itself and enters the map only when its peer
                // registers.
                baseConn = null;
                if (format==BIN){
                    baseConn = new BinAppConn(typeCollection, actionCollection,
                            this, socket);
                }
                else if (format==XML){
                    baseConn = new XMLAppConn(typeCollection, actionCollection,
                            this, socket);
                }

            } catch (Exception e){
                Logger.getLogger("com.dordalio.base.appconn").logp(Level.SEVERE,
                        getClass().getName(), "run", e.getMessage(), e);
            }
        }
    }
    @Override
    public void add(BaseConn baseConn){ synchronized(baseConnCacheMap){
        // Creates the cache on the first connection for a connId. A connection equal to one
        // already there (same connId and connIndex) replaces it.
        BaseConnCache baseConnCache = baseConnCacheMap.get(baseConn.getConnId());
        if (baseConnCache == null)
        {
            baseConnCache = new BaseConnCache();            
        }
        baseConnCache.add(baseConn);
        baseConnCacheMap.put(baseConn.getConnId(), baseConnCache);
        Logger.getLogger("com.dordalio.base.appconn").logp(Level.FINE,
                getClass().getName(), "add", "connId " + baseConn.getConnId() +
                " connIndex " + baseConn.getConnIndex() + " added");
    }}
    @Override
    public void remove(BaseConn baseConn){ synchronized(baseConnCacheMap){
        BaseConnCache baseConnCache = baseConnCacheMap.get(baseConn.getConnId());
        if (baseConnCache != null)
        {
            baseConnCache.remove(baseConn);
            // An emptied cache is removed so that nextOnline returns null for a client with no
            // connections.
            if (baseConnCache.size()==0)
            {
                baseConnCacheMap.remove(baseConn.getConnId());
            }
            Logger.getLogger("com.dordalio.base.appconn").logp(Level.FINE,
                    getClass().getName(), "remove", "connId " + baseConn.getConnId() +
                    " connIndex " + baseConn.getConnIndex() + " removed");
        }
    }}
    /**
     * Returns null when the client has no cache or when none of its connections is online.
     */
    public BaseConn nextOnline(int clientId){ synchronized(baseConnCacheMap){
        BaseConnCache baseConnCache = baseConnCacheMap.get(clientId);
        if (baseConnCache != null )
        {
            return baseConnCache.nextOnline();
        }
        return null;
    }}
}
