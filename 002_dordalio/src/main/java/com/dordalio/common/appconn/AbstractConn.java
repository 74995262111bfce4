/*
 * Runs a socket-backed connection and watches its link. start creates a handler pool and starts
 * the connection on its own thread. A registrable connection then sends a register call and goes
 * online only if the call is accepted; any other connection goes online at once. A periodic echo
 * checks a registered link, and interrupt tears everything down. The echo timer, the failure
 * counter and the registrar are shared between the timer thread and whoever calls interrupt.
 */
package com.dordalio.common.appconn;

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

/**
 * A connection common impl for bin and xml conns.
 * <br><br>
 */
abstract class AbstractConn extends Conn implements Registrable<Conn> {
    /**
     * Two echoes in a row with no reply interrupt the connection; any reply resets the count.
     */
    private static final int MAX_FAILED_ECHO = 2;
    /**
     * Echo period in milliseconds, used both as the first delay and as the interval, so the first
     * echo goes out 32 s after scheduling.
     */
    private static final int ECHO_PERIOD = 32000;

    protected Socket socket;
    protected Registrar<Conn> registrar;
    protected ExecutorService handleService;
    private Timer echoTimer;
    private int failedEcho;

    protected AbstractConn(int localId, TaskSet taskSet, Socket socket) {
        this(localId, null, null, taskSet, false, socket);
    }

    protected AbstractConn(int localId, Integer remoteId, Short index, TaskSet taskSet,
        boolean registrable, Socket socket) {
        super(localId, remoteId, index, taskSet, registrable);
        this.socket = socket;
        registrar = null;
        handleService = null;
        echoTimer = null;
    }

    @Override
    void start() {
        // With a null socket, as AppClient passes after a failed connect, nothing is started and
        // no state is set.
        if (socket != null) {
            // The pool starts with no threads and grows to at most 256, handing each task straight
            // to a thread; idle threads end after 8 s.
            handleService = new ThreadPoolExecutor(0, 256, 8L, TimeUnit.SECONDS,
                new SynchronousQueue<>(true), new ThreadFactory("handle"));
            // The connection thread is started before registering, so it is already running while
            // the register call is dispatched.
            Thread t = new Thread(this, getClass().getName());
            t.setPriority(Thread.NORM_PRIORITY + 2);
            t.start();
            if (registrable) {
                // register reports FAILED whenever the call throws or the reply lacks RET_IE, so
                // any such failure interrupts.
                if (register() == AppMessages.ACCEPTED) {
                    scheduleEcho();
                    setState(AppClient.ONLINE);
                    Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.FINE,
                        getClass().getName(), "start", "register to id " + remoteId +
                        " index " + index + " accepted");
                } else {
                    interrupt();
                    Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING,
                        getClass().getName(), "start", "register to id " + remoteId +
                        " index " + index + " failed");
                }
            } else {
                setState(AppClient.ONLINE);
            }
        }
    }

    @Override
    void interrupt() {
        setState(AppClient.OFFLINE);
        // Only AppServer sets a registrar, so only connections it accepted are unregistered here.
        if (registrar != null) {
            registrar.remove(this);
        }
        if (echoTimer != null) {
            echoTimer.cancel();
        }
        if (handleService != null) {
            handleService.shutdown();
        }
        // interrupt can run more than once, from the echo task and from the owner; a socket that
        // is already closed is skipped and close errors are ignored.
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (IOException ioe) {}
    }

    @Override
    protected byte register() {
        Message registerRet = null;
        try {
            registerRet = dispatch(AppMessages.newCall(AppMessages.REGISTER_CALL,
                new IntIe(AppMessages.LOCAL_ID_IE, localId),
                new IntIe(AppMessages.REMOTE_ID_IE, remoteId),
                new ShortIe(AppMessages.INDEX_IE, index)));
        } catch (Exception e) {}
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
        // Cancelling the old timer keeps a rescheduled connection to a single echo loop.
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
            } catch (Exception e) {}
            if (echoRet == null) {
                // The test is equality, so the interrupt fires once, on the second miss in a row.
                if (++failedEcho == MAX_FAILED_ECHO) {
                    Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING,
                        getClass().getName(), "run", "max failed echo" +
                        (remoteId != null ? " id " + remoteId : ""));
                    interrupt();
                }
            } else {
                failedEcho = 0;
            }
        }
    }
}
