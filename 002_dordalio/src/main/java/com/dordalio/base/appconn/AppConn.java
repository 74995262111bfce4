/*
 * A socket-backed connection that adds two thread pools, startup and teardown, registration and a
 * periodic echo check to BaseConn; subclasses do the message reading through run. The server-side
 * constructor goes online at once and waits for the peer to register. The client-side constructor
 * sends a register request with its connId and connIndex and goes online only if the request is
 * accepted. Once registered, the connection sends an echo request every 32 s, and two failures in
 * a row close it through clear, which also removes it from its register handler.
 */
package com.dordalio.base.appconn;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract AppConn class
 */
abstract class AppConn extends BaseConn implements Runnable{
    /**
     * Number of consecutive echo failures after which the connection is closed.
     */
    public static final int MAX_FAILED_ECHO = 2;
    public static final int ECHO_REQUEST_PERIOD = 32000;//32s

    protected Socket socket;
    protected final ExecutorService handleService;
    protected final ExecutorService dispatchService;

    private Timer echoRequestTimer;
    private int failedEcho;
    
    @SuppressWarnings("CallToThreadStartDuringObjectConstruction")
    protected AppConn(TypeCollection typeCollection,
            ActionCollection actionCollection, RegisterHandler registerHandler,
            Socket socket){
        super(typeCollection, actionCollection, registerHandler);
        // A SynchronousQueue holds no tasks, so each submit runs at once on an idle thread or a
        // new one. Extra threads end after 8 s idle.
        handleService = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 8L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new AppConnThreadFactory("appconn-handle"));
        dispatchService = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 8L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new AppConnThreadFactory("appconn-dispatch"));
        this.socket = socket;
        if (this.socket != null)
        {
            // Starts this object's run on its own thread before the state is set to ONLINE.
            new Thread(this, getClass().getName()).start();
            setConnState(BaseConn.ONLINE);
        }
    }    
    protected AppConn(TypeCollection typeCollection,
            ActionCollection actionCollection,
            Socket socket, int connId, int connIndex, boolean registrable){
        // The client side has no register handler, so add and remove do nothing for these
        // connections.
        super(typeCollection, actionCollection, null);
        handleService = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 8L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new AppConnThreadFactory("appconn-handle-" + connId));
        dispatchService = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 8L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new AppConnThreadFactory("appconn-dispatch-" + connId));
        setConnId(connId);
        setConnIndex(connIndex);
        this.socket = socket;
        if (this.socket != null)
        {
            // The thread is started before register, which blocks until the future of the
            // dispatched request completes.
            new Thread(this, getClass().getName()).start();

            if (registrable)
            {
                if (register())
                {
                    scheduleEchoRequest();
                    setConnState(BaseConn.ONLINE);
                }
                else
                {
                    // A rejected or failed registration closes the socket and leaves the
                    // connection offline.
                    clear();
                }
            }
            else
            {
                setConnState(BaseConn.ONLINE);
            }
        }
    }
    @Override
	final void clear(){
        // The state goes OFFLINE first so nextOnline stops picking this connection while it is
        // torn down.
        setConnState(BaseConn.OFFLINE);
        if (echoRequestTimer != null)
        {
            echoRequestTimer.cancel();
        }
        try {
        	if (socket != null){
        		if (!socket.isClosed())
        		{
        			socket.close();

        		}
        	}
        }catch (IOException ioe){}
        // shutdown lets tasks already submitted finish but accepts no new ones.
        handleService.shutdown();
        dispatchService.shutdown();
        remove();
    }
    @Override
    public Future<Message> dispatch(Message message) {
        return dispatchService.submit(new Dispatcher(this, message));
    }
    @Override
    final void scheduleEchoRequest(){
        // Resets the failure count and replaces any earlier timer, so registering again does not
        // stack timers. A cancelled Timer cannot take new tasks, hence a new one.
        failedEcho = 0;
        if (echoRequestTimer != null)
            echoRequestTimer.cancel();
        echoRequestTimer = new Timer("echoRequestTimer");
        echoRequestTimer.scheduleAtFixedRate(new EchoRequestTimerTask(),
                ECHO_REQUEST_PERIOD, ECHO_REQUEST_PERIOD);
    }
    private boolean register(){
        // Ids still at BaseConn's default of -1 skip the request and count as a failed
        // registration.
        if (getConnId()>-1 && getConnIndex()>-1)
        {
            Message responseMessage = null;
            Future<Message> futureResponse = dispatch(new Message(VERSION,
                    0,
                    TypeCollection.REGISTER_REQUEST.getType(),
                    (byte) 0x00,
                    new CompositeIE(0xC0, (byte) 0x00,
                            new IELong(getConnId()),
                            new IEByte((byte) getConnIndex()))));
            try {
                // Accepted only when the reply has the linked register type and value 0x01, the
                // value RegisterRequestAction sends on success. Any exception counts as a failure.
                if ((responseMessage=futureResponse.get())!=null &&
                        responseMessage.getType()==TypeCollection
                        .REGISTER_REQUEST.getLinkedType() &&
                        responseMessage.getValueByte()==0x01)
                {
                    Logger.getLogger("com.dordalio.base.appconn").logp(Level.FINE,
                            getClass().getName(), "register",
                            "register request connId " + getConnId() +
                            " connIndex " + getConnIndex() + " accepted");
                    return true;
                }
            } catch (Exception e){}
        }
        Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING,
                getClass().getName(), "register",
                "register request connId " + getConnId() +
                " connIndex " + getConnIndex() + " failed");
        return false;
    }
    private class AppConnThreadFactory implements ThreadFactory{
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String name;

        AppConnThreadFactory(String name){
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() : 
                    Thread.currentThread().getThreadGroup();
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named name-1, name-2 and so on. A stack size of 0 leaves the default.
            Thread t = new Thread(group, r,
                    name + "-" + threadNumber.getAndIncrement(),
                    0);
            // Threads are made non-daemon and given priority 6, one above normal.
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(6);
            return t;
        }
    }
    private class EchoRequestTimerTask extends TimerTask{

        @Override
        public void run(){
            Future<Message> futureResponse = dispatch(new Message(VERSION,
                    0,
                    TypeCollection.ECHO_REQUEST.getType(),
                    (byte) 0xAA));

            Message responseMessage = null;

            try {
                    // A null reply, a wrong type or a value other than 0xAA counts as a failure.
                    // For example, two failed echoes 32 s apart bring failedEcho to 2 and close
                    // the connection.
                    if ((responseMessage=futureResponse.get())==null ||
                            responseMessage.getType()!=TypeCollection
                            .ECHO_REQUEST.getLinkedType() ||
                            responseMessage.getValueByte()!=((byte) 0xAA)){

                            failedEcho++;
                            if (failedEcho >= MAX_FAILED_ECHO)
                            {
                                    Logger.getLogger("com.dordalio.base.appconn").logp(
                                            Level.WARNING,
                                            getClass().getName(),
                                            "run", "max failed echo connId " +
                                            getConnId() + " connIndex " + getConnIndex());
                                    clear();
                            }
                    } else {
                            // A good echo resets the count, so only consecutive failures close the
                            // connection. An exception from the future leaves the count unchanged.
                            failedEcho = 0;
                    }
            } catch (Exception e){}
        }
    }
}
