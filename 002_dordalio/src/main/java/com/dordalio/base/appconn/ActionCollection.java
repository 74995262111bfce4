/*
 * Maps message type codes to the handlers that answer incoming requests. The constructor preloads
 * the echo and register handlers, and a connection looks up the handler for a received type with
 * get. Each handler replies on the same connection using the request's sequence number, so the
 * reply reaches the handler waiting on the sender's side under that number.
 */
package com.dordalio.base.appconn;

import java.util.HashMap;

public class ActionCollection {
    private final HashMap<Integer, MessageAction> messageActionMap = new HashMap<>();

    public ActionCollection(){
        put(new EchoRequestAction());
        put(new RegisterRequestAction());
    }

    /**
     * Keyed by the action's own type, so a second action for the same type replaces the first.
     */
    public final void put(MessageAction messageAction){
        messageActionMap.put(messageAction.getType(), messageAction);
    }

    public MessageAction get(int type){
        // Returns null for a type that has no registered action.
        return messageActionMap.get(type);
    }

    private class EchoRequestAction extends MessageAction {
        public EchoRequestAction() {
            super(TypeCollection.ECHO_REQUEST);
        }
        @Override
        public void execute(BaseConn baseConn, Message message) throws Exception {
            // Replies with the linked type and value 0xAA, which is the value the periodic echo
            // check in AppConn expects back.
            Message echoResponse = new Message(BaseConn.VERSION,
                    message.getSequenceNumber(),
                    TypeCollection.ECHO_REQUEST.getLinkedType(),
                    (byte) 0xAA);
            baseConn.write(echoResponse);
        }
    }
    private class RegisterRequestAction extends MessageAction {
        public RegisterRequestAction() {
            super(TypeCollection.REGISTER_REQUEST);
        }
        @Override
        public void execute(BaseConn baseConn, Message message) throws Exception {
            Message registerResponse = new Message(BaseConn.VERSION,
                    message.getSequenceNumber(),
                    TypeCollection.REGISTER_REQUEST.getLinkedType(),
                    (byte) 0x00);
            // The reply starts as a rejection (0x00). Element 0xC0 carries the peer's connId as a
            // long and its connIndex as a byte, as built by AppConn.register.
            CompositeIE node = (CompositeIE) message.getIE(0xC0);
            if (node != null){
                Integer connId = node.getIELong().intValue();
                // Masking turns the signed byte back into 0..255; for example, index 200 is sent
                // as byte -56 and comes back as 200.
                Integer connIndex = (node.getIEByte().byteValue() & 0xFF);

                if (connId != null && connIndex != null){
                    baseConn.setConnId(connId);
                    baseConn.setConnIndex(connIndex);
                    // The ids are set before add so the register handler files the conn under the
                    // right connId, and the echo timer starts only for a registered conn.
                    baseConn.add();
                    baseConn.scheduleEchoRequest();

                    registerResponse = new Message(BaseConn.VERSION,
                            message.getSequenceNumber(),
                            TypeCollection.REGISTER_REQUEST.getLinkedType(),
                            (byte) 0x01);
                }
            }
            baseConn.write(registerResponse);
        }
    }
}
