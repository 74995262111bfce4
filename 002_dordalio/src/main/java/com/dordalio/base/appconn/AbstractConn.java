/*
 * Drives the life of a socket-backed connection. start() creates the handler pool, starts the
 * subclass's reader thread and, for a registrable connection, sends a synchronous register call;
 * it goes ONLINE only when the peer answers ACCEPTED, and then keeps the link under watch with
 * periodic echo calls. interrupt() is where every teardown ends: a refused register, repeated echo
 * failures and BinConn's reader loop all call it. It marks the connection OFFLINE, removes it from
 * any registrar set through setRegistrar, stops the timer and pool, and closes the socket.
 */
package com.dordalio.base.appconn;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class AbstractConn extends Conn implements Registrable<Conn> {
    /**
     * Number of failed echoes in a row that drops the connection.
     */
    private static final int MAX_FAILED_ECHO = 2;
    /**
     * Echo interval in milliseconds: the first echo goes 32 s after scheduleEcho, then one every
     * 32 s.
     */
    private static final int ECHO_PERIOD = 32000;
    protected Socket socket;
    protected Registrar<Conn> registrar;
    protected ExecutorService handleService;
    private Timer echoTimer;
    /**
     * Count of failed echoes in a row, reset by scheduleEcho and by each successful echo.
     */
    private int failedEcho;

    /**
     * A connection without a remote id or index, so start() goes ONLINE without a register call.
     */
    protected AbstractConn(int localId, TaskSet taskSet, Socket socket) {
        this(localId, null, null, taskSet, false, socket);
    }

    protected AbstractConn(int localId, Integer remoteId, Short index, TaskSet taskSet, boolean registrable, Socket socket) {
        super(localId, remoteId, index, taskSet, registrable);
        this.socket = socket;
        registrar = null;
        handleService = null;
        echoTimer = null;
    }

    @Override
    void start() {
        if (socket != null) {
            // Zero core threads, at most 256, and idle threads end after 8 s. The fair
            // SynchronousQueue holds nothing, so each incoming message needs a free or new thread;
            // with all 256 busy, execute throws RejectedExecutionException. The pool is created
            // before the reader thread starts because run() hands every frame to it.
            handleService = new ThreadPoolExecutor(0, 256, 8L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(true), new Conn.ThreadFactory("handle"));
            // The reader thread has to be running before register(), because register waits for a
            // synchronous reply that only this thread can read and pass on.
            Thread t = new Thread(this, getClass().getName());
            t.setPriority(7);
            t.start();
            if (registrable) {
                // Echoes start only after acceptance; a refused or timed-out register takes the
                // connection down.
                if (register() == AppMessages.ACCEPTED) {
                    scheduleEcho();
                    setState(Conn.ONLINE);
                    Logger.getLogger("com.dordalio.base.appconn").logp(Level.FINE, getClass().getName(), "start",
                            "register to id " + remoteId + " index " + index + " accepted");
                } else {
                    interrupt();//interrupt call setState(Conn.OFFLINE)
                    Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "start",
                            "register to id " + remoteId + " index " + index + " failed");
                }
            } else {
                setState(Conn.ONLINE);
            }
        }
    }

    @Override
    void interrupt() {
        // OFFLINE is set first, so other threads see the connection as down while the rest is
        // released.
        setState(Conn.OFFLINE);
        if (registrar != null) {
            registrar.remove(this);
        }
        if (echoTimer != null) {
            echoTimer.cancel();
        }
        if (handleService != null) {
            // shutdown lets handlers that are already running finish; it does not interrupt them.
            handleService.shutdown();
        }
        try {
            // Closing the socket makes the reader thread's blocking read fail, so that thread
            // leaves its loop and calls interrupt again; this check skips the second close.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (IOException ioe) {
        }
    }

    @Override
    protected byte register() {
        Message registerRet = null;
        try {
            // Synchronous call carrying our id, the peer's id and the index. dispatch blocks until
            // the reply arrives or the time-to-live runs out; a timeout or write error is
            // swallowed, so it counts as FAILED.
            registerRet = dispatch(AppMessages.newCall(AppMessages.REGISTER_CALL,
                    new IntIE(AppMessages.LOCAL_ID_IE, localId),
                    new IntIE(AppMessages.REMOTE_ID_IE, remoteId),
                    new ShortIE(AppMessages.INDEX_IE, index)));
        } catch (Exception e) {
        }
        // Any result other than a reply with a RET_IE byte gives FAILED, for example a reply
        // without that element.
        if (registerRet != null) {
            Byte ret = registerRet.getByte(AppMessages.RET_IE);
            if (ret != null) {
                return ret;
            }
        }
        return AppMessages.FAILED;
    }

    @Override
    void scheduleEcho() {
        failedEcho = 0;
        // Cancelling the previous timer keeps one echo task per connection when scheduleEcho is
        // called again.
        if (echoTimer != null) {
            echoTimer.cancel();
        }
        echoTimer = new Timer("echoTimer");
        echoTimer.scheduleAtFixedRate(new EchoTimerTask(), ECHO_PERIOD, ECHO_PERIOD);
    }

    @Override
    public void setRegistrar(Registrar<Conn> registrar) {
        this.registrar = registrar;
    }

    private class EchoTimerTask extends TimerTask {
        @Override
        public void run() {
            Message echoRet = null;
            try {
                echoRet = dispatch(AppMessages.newCall(AppMessages.ECHO_CALL));
            } catch (Exception e) {
            }
            if (echoRet == null) {
                // A failed or timed-out dispatch throws and leaves echoRet null. The connection is
                // dropped on exactly the second failure in a row; later increments pass
                // MAX_FAILED_ECHO and do not interrupt again.
                if (++failedEcho == MAX_FAILED_ECHO) {
                    Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "run",
                            "max failed echo" + (remoteId != null ? " id " + remoteId : ""));
                    interrupt();//interrupt call setState(Conn.OFFLINE)
                }
            } else {
                // A successful echo resets the count, so only failures in a row drop the link.
                failedEcho = 0;
            }
        }
    }
}
