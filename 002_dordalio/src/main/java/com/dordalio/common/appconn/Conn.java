/*
 * Core of a connection, independent of transport. Subclasses supply start, interrupt, write,
 * register and scheduleEcho, and BinConn passes each received message to handle through a Handler
 * on a pool thread. dispatch wraps an outgoing message in a Dispatcher. For a sync call it assigns
 * a fresh id, records the Dispatcher in dispatcherMap and blocks until handle sees the return with
 * that id and passes it on through setRet, or until the call's time-to-live runs out. Incoming
 * calls and async messages run the TaskSet task for their code, and a sync call's result is
 * written back under the call's id.
 */
package com.dordalio.common.appconn;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Conn implements Runnable {
    public static final byte OFFLINE = 0;
    public static final byte ONLINE = 1;
    private static final int INITIAL_CAPACITY = 1024;
    private static final float LOAD_FACTOR = 0.75f;
    private static final int CONCURRENCY_LEVEL = 256;
    protected final int localId;
    protected Integer remoteId;
    protected Short index;
    /**
     * volatile because reader, handler, timer and caller threads all set or read it.
     */
    private volatile byte state;
    private final TaskSet taskSet;
    protected boolean registrable;
    /**
     * Pending sync calls by message id; an entry exists only while its dispatch is waiting.
     */
    private final Map<Integer, Dispatcher> dispatcherMap;
    /**
     * Next id for sync calls, guarded by nextMessageIdLock.
     */
    private int nextMessageId;
    private final Lock nextMessageIdLock;

    protected Conn(int localId, TaskSet taskSet) {
        this(localId, null, null, taskSet, false);
    }

    protected Conn(int localId, Integer remoteId, Short index, TaskSet taskSet, boolean registrable) {
        this.localId = localId;
        this.remoteId = remoteId;
        this.index = index;
        state = OFFLINE;
        this.taskSet = taskSet;
        this.registrable = registrable;
        dispatcherMap = new ConcurrentHashMap<Integer, Dispatcher>(INITIAL_CAPACITY, LOAD_FACTOR, CONCURRENCY_LEVEL);
        nextMessageId = 0;
        nextMessageIdLock = new ReentrantLock(true);
    }

    abstract void start();

    abstract void interrupt();

    protected abstract void write(Message msg) throws Exception;

    protected abstract byte register();

    abstract void scheduleEcho();

    /**
     * Only a Dispatcher that is still waiting takes the reply. A return that arrives after a
     * timeout finds no entry, or finds wait already false, and is dropped.
     */
    private void setRet(Message ret) {
        Dispatcher d = dispatcherMap.get(ret.getId());
        if (d != null) {
            if (d.wait) {
                d.setRet(ret);
            }
        }
    }

    /**
     * Async messages, calls and returns alike, and sync calls run the task of their code, and
     * sync returns wake the waiting dispatch.
     */
    protected void handle(Message msg) throws Exception {
        if (msg.isAsync() || msg.isCall()) {
            Task task = taskSet.get(msg.getCode());
            if (task != null) {
                if (msg.isSync() && msg.isCall()) {
                    // The caller waits at most time-to-live seconds, so the reply is written only
                    // if the task finished in time. For example, time-to-live 5 gives a 5000 ms
                    // deadline, and a task that takes 6 s has its result logged and discarded.
                    long timeoutTime = System.currentTimeMillis() + msg.getTimeToLive() * 1000;
                    Integer id = msg.getId();
                    Message ret = task.execute(this, msg);
                    if (System.currentTimeMillis() < timeoutTime) {
                        if (ret != null) {
                            // The reply takes the call's id so the peer's setRet finds its waiting
                            // Dispatcher.
                            ret.setId(id);
                            write(ret);
                        } else {
                            Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "handle", "null ret code " + msg.getCode());
                        }
                    } else {
                        Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "handle", "task.execute timeout" + (remoteId != null ? " id " + remoteId : "") + " code " + msg.getCode());
                    }
                } else {
                    // For async messages the task's result is not sent.
                    task.execute(this, msg);
                }
            } else {
                Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "handle", "null task code " + msg.getCode());
            }
        } else if (msg.isSync() && msg.isRet()) {
            setRet(msg);
        }
    }

    /**
     * Blocks for sync calls; any other message is just written, and null is returned.
     */
    public Message dispatch(Message msg) throws Exception {
        Dispatcher d = new Dispatcher(msg);
        return d.call();
    }

    public int getLocalId() {
        return localId;
    }

    void setRemoteId(int id) {
        this.remoteId = id;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    void setIndex(short index) {
        this.index = index;
    }

    Short getIndex() {
        return index;
    }

    void setState(byte state) {
        this.state = state;
    }

    public byte getState() {
        return state;
    }

    /**
     * Hands out 0, 1, 2, ... and goes back to 0 once the next value would be Integer.MAX_VALUE, so
     * that value is never used and ids repeat only after about 2.1 billion calls.
     */
    private int getNextMessageId() {
        nextMessageIdLock.lock();
        try {
            int messageId = nextMessageId++;
            if (nextMessageId == Integer.MAX_VALUE) {
                nextMessageId = 0;
            }
            return messageId;
        } finally {
            nextMessageIdLock.unlock();
        }
    }

    protected class Handler implements Runnable {
        private final byte version;
        private final byte type;
        private final Integer id;
        private final Short timeToLive;
        private final int code;
        private final byte[] value;

        /**
         * Holds only the decoded frame fields; the Message is built in run() on the pool thread,
         * off the reader thread.
         */
        protected Handler(byte version, byte type, Integer id, Short timeToLive, int code, byte[] value) {
            this.version = version;
            this.type = type;
            this.id = id;
            this.timeToLive = timeToLive;
            this.code = code;
            this.value = value;
        }

        @Override
        public void run() {
            try {
                Message msg = new Message(version, type, id, timeToLive, code, value);
                // Exceptions from building the message, running its task or writing the reply are
                // logged and end only this message.
                handle(msg);
            } catch (Exception e) {
                Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "run", e.getMessage(), e);
            }
        }
    }

    private class Dispatcher implements Callable<Message> {
        private final Message msg;
        private Message ret;
        private volatile boolean wait;

        private Dispatcher(Message msg) {
            this.msg = msg;
            ret = null;
            wait = false;
        }

        @Override
        public synchronized Message call() throws Exception {
            if (msg.isSync() && msg.isCall()) {
                int messageId = getNextMessageId();
                msg.setId(messageId);
                try {
                    // wait is set and the entry stored before write, so a reply that arrives at
                    // once still finds a waiting Dispatcher.
                    wait = true;
                    dispatcherMap.put(messageId, this);
                    write(msg);
                    long currentTime = System.currentTimeMillis();
                    long timeoutTime = currentTime + msg.getTimeToLive() * 1000;
                    // The loop guards against spurious wakeups and works out the remaining time on
                    // each pass; for example, time-to-live 3 waits at most 3000 ms in total.
                    while (wait && (currentTime = System.currentTimeMillis()) < timeoutTime) {
                        wait(timeoutTime - currentTime);
                    }
                } finally {
                    // Cleared in finally, so a late or duplicate reply is ignored and the map
                    // never keeps a finished call, even when write throws.
                    wait = false;
                    dispatcherMap.remove(messageId);
                }
                // No reply within the time-to-live: the call fails with an exception instead of
                // returning null.
                if (ret == null) {
                    throw new Exception("sync call timeout" + (remoteId != null ? " id " + remoteId : "") + " code " + msg.getCode());
                }
            } else {
                write(msg);
            }
            return ret;
        }

        private synchronized void setRet(Message ret) {
            this.ret = ret;
            // Clearing wait makes call() leave its loop on this wakeup.
            wait = false;
            notify();
        }
    }

    /**
     * Names pool threads from the name, an optional " id <remoteId>" and a counter, for example
     * "handle id 7 1", and makes them non-daemon threads of normal priority.
     */
    protected class ThreadFactory implements java.util.concurrent.ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber;
        private final String name;

        protected ThreadFactory(String name) {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's group when there is one, otherwise the creating thread's
            // group.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            threadNumber = new AtomicInteger(1);
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, name + (remoteId != null ? " id " + remoteId : "") + " " + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
