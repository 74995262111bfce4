package com.dordalio.common.appconn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A component intended to provide an app connectivity service to another to which it acts
 * like server. Provides binary or xml tcp sockets.
 * <br><br>
 */
public class AppServer implements Registrar<Conn>, Runnable {
    public static final String FORMAT = "format";
    public static final String BIND_ADDRESS = "bindAddress";
    public static final String PORT = "port";
    public static final String SOURCES = "sources";
    public static final String BACKLOG = "backlog";

    public static final byte BIN = 0;
    public static final byte XML = 1;

    public static final String ALL = "all";

    /** The local id managing this server. */
    protected final int localId;

    /** Set of tasks provided by the local component to which exchanged messages
        will be dispatched. */
    protected final TaskSet taskSet;

    /** The conn id - clouds map. */
    private final Map<Integer, AppConn> appConnMap;

    /** Lock for map. */
    private final Lock appConnMapLock;

    /** Connection map iterator. */
    private Iterator<AppConn> appConnIterator;

    /** Properties. */
    private byte format;
    private InetAddress bindAddress;
    private int port;
    private Set<InetAddress> sources;
    private boolean all;
    private int backlog;

    private ServerSocket serverSocket;

    /**
     * Constructor.
     *
     * @param localId The local id.
     * @param taskSet A set of tasks provided by the local component to which exchanged messages
     * will be dispatched.
     * @param properties A set of own properties.
     */
    public AppServer(int localId, TaskSet taskSet, Properties properties) {
        this.localId = localId;
        if (taskSet == null) {
            throw new IllegalArgumentException("null taskSet");
        }
        this.taskSet = taskSet;
        this.taskSet.add(AppMessages.ECHO_CALL, new EchoTask());
        this.taskSet.add(AppMessages.REGISTER_CALL, new RegisterTask());
        appConnMap = new HashMap<>();
        appConnMapLock = new ReentrantLock(true);
        sources = new HashSet<>();
        all = false;
        setProperties(properties);
    }

    /**
     * Starts the server.
     *
     * @throws Exception If scenario fails.
     */
    public void start() throws Exception {
        serverSocket = new ServerSocket(port, backlog, bindAddress);
        if (serverSocket != null && serverSocket.isBound()) {
            Thread t = new Thread(this, getClass().getName());
            t.setPriority(Thread.NORM_PRIORITY + 2);
            t.start();
        }
    }

    /**
     * Interrupt the handled requests on the fly or kill the management and clean up the stuff. */
    public void interrupt() {
        appConnMapLock.lock();
        try {
            new ArrayList<AppConn>(appConnMap.values()).stream().forEach(appConn ->
                appConn.getList().stream().forEach(conn -> conn.interrupt()));
        } finally {
            appConnMapLock.unlock();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ioe) {}
    }

    /**
     * Adds a new conn to the cloud registry.
     *
     * @param conn The conn to add to the cloud registry.
     */
    @Override
    public void add(Conn conn) {
        if (conn != null) {
            appConnMapLock.lock();
            try {
                AppConn appConn = appConnMap.get(conn.getRemoteId());
                if (appConn == null) {
                    appConn = new AppConn(localId, conn.getRemoteId(), taskSet);
                }
                Conn tmpConn = appConn.add(conn);
                appConnMap.put(appConn.getRemoteId(), appConn);
                appConnIterator = appConnMap.values().iterator();
                if (tmpConn != null) {
                    Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING,
                        getClass().getName(), "add", "id " + conn.getRemoteId() + " index " +
                        conn.getIndex() + " replaced");
                } else {
                    Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.FINE,
                        getClass().getName(), "add", "id " + conn.getRemoteId() + " index " +
                        conn.getIndex() + " added");
                }
            } finally {
                appConnMapLock.unlock();
            }
        }
    }

    /**
     * Removes the conn from the registry.
     *
     * @param conn The conn to remove to the cloud registry.
     */
    @Override
    public void remove(Conn conn) {
        if (conn != null) {
            appConnMapLock.lock();
            try {
                AppConn appConn = appConnMap.get(conn.getRemoteId());
                if (appConn != null) {
                    appConn.remove(conn);
                    if (appConn.size() == 0) {
                        appConnMap.remove(appConn.getRemoteId());
                        appConnIterator = appConnMap.values().iterator();
                    }
                   Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.FINE,
                        getClass().getName(), "remove", "id " + conn.getRemoteId() + " index " +
                        conn.getIndex() + " removed");
                }
            } finally {
                appConnMapLock.unlock();
            }
        }
    }

    /**
     * Receives new incoming connections from the allowed sources.
     */
    @Override
    public void run() {
        while (serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                if (!all && !sources.contains(socket.getInetAddress())) {
                    Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING,
                        getClass().getName(), "run", "illegal conn from " +
                        socket.getInetAddress().getHostAddress());
                    socket.close();
                } else {
                    AbstractConn conn = null;
                    if (format == BIN) {
                        conn = new BinConn(localId, taskSet, socket);
                    } else if (format == XML) {
                        conn = new XMLConn(localId, taskSet, socket);
                    }
                    conn.setRegistrar(this);
                    conn.start();
                }
            } catch (IOException ioe) {
                Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING,
                    getClass().getName(), "run", ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Dispatch a call msg to another component via the given one.
     *
     * @param remoteId The remote id - msg destination.
     * @param msg The msg to send to another component.
     * @return The ret msg being received from another component for this cloud.
     * @throws Exception If cannot dispatch the msg.
     */
    public Message dispatch(int remoteId, Message msg) throws Exception {
        appConnMapLock.lock();
        Conn conn;
        try {
            AppConn appConn = appConnMap.get(remoteId);
            if (appConn == null) {
                throw new Exception("null appConn id " + remoteId + " code " + msg.getCode());
            }
            conn = appConn.next();
        } finally {
            appConnMapLock.unlock();
        }
        if (conn == null) {
            throw new Exception("null conn id " + remoteId + " code " + msg.getCode());
        }
        return conn.dispatch(msg);
    }

    /**
     * Dispatch a call msg to another component. Chose the component being the manager of a cloud
     * in a round-robin basis in which to distribute the msg.
     *
     * @param msg The msg to send to another component.
     * @return The ret msg being received from another component for this cloud.
     * @throws Exception If cannot dispatch the msg.
     */
    public Message dispatch(Message msg) throws Exception {
        AppConn tmpAppConn = null;
        appConnMapLock.lock();
        try {
            if (appConnIterator == null || !appConnIterator.hasNext()) {
                appConnIterator = appConnMap.values().iterator();
                if (appConnIterator.hasNext()) {
                    tmpAppConn = appConnIterator.next();
                }
            } else {
                tmpAppConn = appConnIterator.next();
            }
            if (tmpAppConn == null) {
                throw new Exception("null appConn code " + msg.getCode());
            }
        } finally {
            appConnMapLock.unlock();
        }
        return dispatch(tmpAppConn.getRemoteId(), msg);
    }

    /**
     * Gets the local id.
     *
     * @return The local id.
     */
    public int getLocalId() {
        return localId;
    }

    private void setProperties(Properties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("null properties");
        }
        try {
            format = Byte.parseByte(properties.getProperty(FORMAT, String.valueOf(BIN)));
            if (format != BIN && format != XML) {
                throw new RuntimeException("illegal format " + format);
            }
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("illegal format " + properties.getProperty(FORMAT), nfe);
        }
        try {
            String str = properties.getProperty(BIND_ADDRESS, ALL);
            if (str.equals(ALL)) {
                bindAddress = null;
            } else {
                bindAddress = InetAddress.getByName(str);
            }
        } catch (UnknownHostException uhe) {
            throw new RuntimeException("illegal bindAddress " + properties.getProperty(BIND_ADDRESS), uhe);
        }
        try {
            port = Integer.parseInt(properties.getProperty(PORT, String.valueOf(AppConn.DEFAULT_PORT)));
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("illegal port " + properties.getProperty(PORT), nfe);
        }
        try {
            String str = properties.getProperty(SOURCES, ALL);
            String[] s = str.split("\\s");
            if (s.length > 0) {
                if (s[0].equals(ALL)) {
                    all = true;
                } else {
                    for (String address : s) {
                        sources.add(InetAddress.getByName(address));
                    }
                }
            }
        } catch (UnknownHostException uhe) {
            throw new RuntimeException("illegal sources " + properties.getProperty(SOURCES), uhe);
        }
        if (!all && sources.isEmpty()) {
            throw new RuntimeException("illegal sources " + properties.getProperty(SOURCES));
        }
        try {
            backlog = Integer.parseInt(properties.getProperty(BACKLOG, "65535"));
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("illegal backlog " + properties.getProperty(BACKLOG), nfe);
        }
    }

    private class EchoTask implements Task {
        @Override
        public Message execute(Conn conn, Message msg) throws Exception {
            return AppMessages.newRet();
        }
    }

    private class RegisterTask implements Task {
        @Override
        public Message execute(Conn conn, Message msg) throws Exception {
            Integer tmpLocalId = msg.getInt(AppMessages.LOCAL_ID_IE);
            Integer tmpRemoteId = msg.getInt(AppMessages.REMOTE_ID_IE);
            Short tmpIndex = msg.getShort(AppMessages.INDEX_IE);
            if (tmpLocalId != null && tmpRemoteId != null && tmpIndex != null &&
                tmpRemoteId == localId) {
                conn.setRemoteId(tmpLocalId);
                conn.setIndex(tmpIndex);
                conn.scheduleEcho();
                add(conn);
                return AppMessages.newRet(new ByteIe(AppMessages.RET_IE, AppMessages.ACCEPTED));
            }
            return AppMessages.newRet(new ByteIe(AppMessages.RET_IE, AppMessages.FAILED));
        }
    }
}
