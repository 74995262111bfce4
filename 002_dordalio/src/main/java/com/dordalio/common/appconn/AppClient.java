package com.dordalio.common.appconn;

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
 * A component intended to provide an app connectivity service to another to which it acts
 * like client. Provides one or multiple binary or xml tcp socket conns, on which
 * messages can be dispatched in a round robin basis.
 * <br><br>
 */
public class AppClient extends AppConn {
    public static final byte OFFLINE = 0;
    public static final byte ONLINE = 1;

    public static final String FORMAT = "format";
    public static final String ADDRESS = "address";
    public static final String PORT = "port";
    public static final String SIZE = "size";
    public static final String REGISTRABLE = "registrable";
    public static final String PERSISTENT = "persistent";

    public static final byte BIN = 0;
    public static final byte XML = 1;

    private static final int CHECK_PERIOD = 8000;

    /** Component state, must be one of {OFFLINE, ONLINE}. */
    private volatile byte state = OFFLINE;

    /** Properties. */
    private byte format;
    private InetAddress address;
    private int port;
    private int size;
    private boolean registrable;
    private boolean persistent;

    private Timer checkTimer;

    /**
     * Constructor.
     *
     * @param localId The local id.
     * @param remoteId The remote id.
     * @param taskSet A set of tasks provided by the local component to which exchanged messages
     * will be dispatched.
     * @param properties A set of own properties.
     */
    public AppClient(int localId, int remoteId, TaskSet taskSet, Properties properties) {
        super(localId, remoteId, taskSet);
        setProperties(properties);
        if (registrable) {
            this.taskSet.add(AppMessages.ECHO_CALL, new EchoTask());
        }
        checkTimer = null;
    }

    /**
     * Starts the backing conns.
     */
    public void start() {
        byte tmpState = OFFLINE;
        for (short index = 0; index < size; index++) {
            Socket socket = null;
            try {
                socket = new Socket(address, port);
            } catch (IOException ioe) {
                Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING,
                    getClass().getName(), "start", ioe.getMessage(), ioe);
            }
            AbstractConn conn = null;
            if (format == BIN) {
                conn = new BinConn(localId, remoteId, index, taskSet, registrable, socket);
            } else if (format == XML) {
                conn = new XMLConn(localId, remoteId, index, taskSet, registrable, socket);
            }
            conn.start();
            if (conn.getState() == ONLINE) {
                tmpState = ONLINE;
            }
            add(conn);
        }
        setState(tmpState);
        if (persistent) {
            checkTimer = new Timer("checkTimer");
            checkTimer.scheduleAtFixedRate(new CheckTimerTask(), CHECK_PERIOD, CHECK_PERIOD);
        }
    }

    /**
     * Interrupt the backing conns. Waits for a running check, which then reopens nothing.
     */
    public synchronized void interrupt() {
        setState(OFFLINE);
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        for (Conn conn : getList()) {
            conn.interrupt();
            remove(conn);
        }
    }

    /**
     * Dispatch a call msg to another component via this component.
     *
     * @param msg The msg to send to another component.
     * @return The ret msg being received from another component for this cloud.
     * @throws Exception If cannot dispatch the msg.
     */
    public Message dispatch(Message msg) throws Exception {
        Conn conn = next();
        if (conn == null) {
            throw new Exception("null conn id " + remoteId + " code " + msg.getCode());
        }
        return conn.dispatch(msg);
    }

    private void setState(byte state) {
        this.state = state;
    }

    /**
     * Gets the conn state.
     *
     * @return The conn state.
     */
    public byte getState() {
        return state;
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
            String str = properties.getProperty(ADDRESS);
            if (str == null) {
                throw new RuntimeException("null address");
            }
            address = InetAddress.getByName(str);
        } catch (UnknownHostException uhe) {
            throw new RuntimeException("illegal address " + properties.getProperty(ADDRESS), uhe);
        }
        try {
            port = Integer.parseInt(properties.getProperty(PORT, String.valueOf(DEFAULT_PORT)));
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("illegal port " + properties.getProperty(PORT), nfe);
        }
        try {
            size = Integer.parseInt(properties.getProperty(SIZE, "8"));
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("illegal size " + properties.getProperty(SIZE), nfe);
        }
        registrable = Boolean.parseBoolean(properties.getProperty(REGISTRABLE, "true"));
        persistent = Boolean.parseBoolean(properties.getProperty(PERSISTENT, "true"));
    }

    private class EchoTask implements Task {
        @Override
        public Message execute(Conn conn, Message msg) throws Exception {
            return AppMessages.newRet();
        }
    }

    private class CheckTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (AppClient.this) {
                if (checkTimer == null) {
                    return;
                }
                byte tmpState = OFFLINE;
                for (Conn conn : getList()) {
                    if (conn.getState() != ONLINE) {
                        Socket socket = null;
                        try {
                            socket = new Socket(address, port);
                        } catch (IOException ioe) {
                            Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING,
                                getClass().getName(), "run", ioe.getMessage(), ioe);
                        }
                        if (socket != null) {
                            AbstractConn tmpConn = null;
                            if (format == BIN) {
                                tmpConn = new BinConn(localId, remoteId, conn.getIndex(), taskSet,
                                    registrable, socket);
                            } else if (format == XML) {
                                tmpConn = new XMLConn(localId, remoteId, conn.getIndex(), taskSet,
                                    registrable, socket);
                            }
                            tmpConn.start();
                            if (tmpConn.getState() == ONLINE) {
                                tmpState = ONLINE;
                                add(tmpConn);
                            } else {
                                tmpConn.interrupt();
                            }
                        }
                    } else {
                        tmpState = ONLINE;
                    }
                }
                if (getState() != tmpState) {
                    setState(tmpState);
                }
            }
        }
    }
}
