package com.dordalio.common.appconn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A cloud of one or multiple conns to the same remote id, on which
 * messages can be dispatched in a round robin basis.
 * <br><br>
 */
class AppConn {
    public static final int DEFAULT_PORT = 8482;

    /** Local id managing this cloud. */
    protected final int localId;

    /** Remote id being manager of this cloud. */
    protected Integer remoteId;

    /** Set of tasks provided by the local component to which exchanged messages
        will be dispatched. */
    protected final TaskSet taskSet;

    /** The connection map. */
    private final Map<Short, Conn> connMap;

    /** Lock for connection map. */
    private final Lock connMapLock;

    /** Connection iterator. */
    private Iterator<Conn> connIterator;

    /**
     * Constructor.
     *
     * @param localId The local id.
     * @param remoteId The remote id.
     * @param taskSet A set of tasks provided by the local component to which exchanged messages
     * will be dispatched.
     */
    AppConn(int localId, Integer remoteId, TaskSet taskSet) {
        this.localId = localId;
        this.remoteId = remoteId;
        if (taskSet == null) {
            throw new IllegalArgumentException("null taskSet");
        }
        this.taskSet = taskSet;
        connMap = new HashMap<>();
        connMapLock = new ReentrantLock(true);
    }

    /**
     * Add to the cloud the given conn.
     *
     * @param conn The conn to add to the cloud.
     * @return The replaced conn in the cloud by the given conn, if any.
     */
    Conn add(Conn conn) {
        Conn tmpConn = null;
        if (conn != null) {
            connMapLock.lock();
            try {
                tmpConn = connMap.put(conn.getIndex(), conn);
                connIterator = connMap.values().iterator();
            } finally {
                connMapLock.unlock();
            }
        }
        return tmpConn;
    }

    /**
     * Selects the next conn in a round robin basis in which to distribute an outgoing message.
     *
     * @return The selected conn for distribution.
     */
    Conn next() {
        short connIndex = 0;
        while (connIndex < size()) {
            connMapLock.lock();
            try {
                Conn tmpConn = null;
                if (!connIterator.hasNext()) {
                    connIterator = connMap.values().iterator();
                    if (connIterator.hasNext()) {
                        tmpConn = connIterator.next();
                    }
                } else {
                    tmpConn = connIterator.next();
                }
                if (tmpConn != null) {
                    if (tmpConn.getState() == AppClient.ONLINE) {
                        return tmpConn;
                    }
                }
            } finally {
                connIndex++;
                connMapLock.unlock();
            }
        }
        return null;
    }

    /**
     * Removes from the cloud the given conn.
     *
     * @param conn The conn to remove from the cloud.
     * @return The removed conn, if any.
     */
    Conn remove(Conn conn) {
        Conn tmpConn = null;
        if (conn != null) {
            connMapLock.lock();
            try {
                tmpConn = connMap.remove(conn.getIndex());
                connIterator = connMap.values().iterator();
            } finally {
                connMapLock.unlock();
            }
        }
        return tmpConn;
    }

    /**
     * Gets the conn list from the cloud.
     *
     * @return The conn list.
     */
    List<Conn> getList() {
        connMapLock.lock();
        try {
            return new ArrayList<>(connMap.values());
        } finally {
            connMapLock.unlock();
        }
    }

    /**
     * Gets the conn list size.
     *
     * @return The conn list size.
     */
    int size() {
        connMapLock.lock();
        try {
            return connMap.size();
        } finally {
            connMapLock.unlock();
        }
    }

    /**
     * Gets the local id.
     *
     * @return The local id.
     */
    public int getLocalId() {
        return localId;
    }

    /**
     * Gets the remote id.
     *
     * @return The remote id.
     */
    public Integer getRemoteId() {
        return remoteId;
    }
}
