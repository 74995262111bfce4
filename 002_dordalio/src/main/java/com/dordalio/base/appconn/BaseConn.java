/*
 * Holds the shared state of a connection: its type and action collections, its optional register
 * handler, its id, index and state. It also holds the table that routes replies to waiting
 * requests by sequence number. Subclasses supply writing, dispatching, teardown and the echo
 * timer. add and remove pass the connection to the register handler only when one is set.
 */
package com.dordalio.base.appconn;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Base Conn class
 */
public abstract class BaseConn {
    public static final int VERSION = 2;
    public static final int DEFAULT_PORT = 8482;
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;

    private final TypeCollection typeCollection;
    private final ActionCollection actionCollection;
    private final RegisterHandler registerHandler;
    private final ConcurrentHashMap<Integer, ResponseHandler> responseHandlerMap;

    private int sequenceNumber;
    private int connId;
    private int connIndex;
    /**
     * volatile because timer and pool threads read and write the state.
     */
    private volatile int connState;

    protected BaseConn(TypeCollection typeCollection, ActionCollection actionCollection,
            RegisterHandler registerHandler){
        this.typeCollection = typeCollection;
        this.actionCollection = actionCollection;
        this.registerHandler = registerHandler;
        responseHandlerMap = new ConcurrentHashMap<>();
        sequenceNumber = 0;
        // -1 marks a connection that has not registered; register sends a request only when both
        // values are above -1.
        connId = -1;
        connIndex = -1;
        setConnState(OFFLINE);
    }

    abstract void clear();

    public abstract void write(Message message);

    public abstract Future<Message> dispatch(Message message);

    abstract void scheduleEchoRequest();

    /**
     * synchronized so that concurrent senders never share a number. The count runs from 1 to
     * 0xFFFF and then wraps to 0: 65534 gives 65535, the next call gives 0, and the one after
     * gives 1.
     */
    synchronized int getSequenceNumber(){
        if (sequenceNumber<0xFFFF)
        {
            sequenceNumber++;
        }
        else
        {
            sequenceNumber = 0;
        }
        return sequenceNumber;
    }
    TypeCollection getTypeCollection(){
        return typeCollection;
    }
    ActionCollection getActionCollection(){
        return actionCollection;
    }
    void add(){
        if (registerHandler != null)
        {
            registerHandler.add(this);
        }        
    }
    void remove(){
        if (registerHandler != null)
        {
            registerHandler.remove(this);
        }
    }
    void putResponseHandler(Integer sequenceNumber,
            ResponseHandler handler){
        responseHandlerMap.put(sequenceNumber, handler);
    }
    void removeResponseHandler(Integer sequenceNumber){
        responseHandlerMap.remove(sequenceNumber);
    }
    /**
     * A reply whose sequence number has no waiting handler is dropped.
     */
    void setResponse(Message response){
        ResponseHandler responseHandler = responseHandlerMap
                .get(response.getSequenceNumber());
        if (responseHandler != null){
            responseHandler.setResponse(response);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BaseConn other = (BaseConn) obj;
        // Two connections are equal when their class, connId and connIndex match, which lets a
        // cache replace a rebuilt connection with the same identity.
        if (this.connId != other.connId) {
            return false;
        }
        if (this.connIndex != other.connIndex) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only connIndex, which equal objects share, so the hash agrees with equals.
        return connIndex;
    }
    void setConnId(int connId){
        this.connId = connId;
    }
    public int getConnId(){
        return connId;
    }
    void setConnIndex(int connIndex){
        this.connIndex = connIndex;
    }
    public int getConnIndex(){
        return connIndex;
    }
    protected final void setConnState(int connState){
        this.connState = connState;
    }
    final int getConnState(){
        return connState;
    }
}
