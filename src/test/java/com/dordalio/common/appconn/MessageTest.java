/*
 * Checks how a Message is encoded: the wire form, by passing messages between two BinConns over a
 * loopback socket pair, and the XML form, through toXML. In the first test, the callee's handler
 * for code 7 queues each message it receives for the test thread to poll. For sync calls, the same
 * handler answers with a ret that carries LONG_VALUE. The second test builds one message with
 * every ie type and checks the XML text.
 */
package com.dordalio.common.appconn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MessageTest {

    /**
     * A 300-byte value that is sent in both a call and its ret, to check that a byte array of this
     * length arrives unchanged.
     */
    private static final byte[] LONG_VALUE = new byte[300];

    static {
        Arrays.fill(LONG_VALUE, (byte) 0xa5);
    }

    /**
     * Each message is written by getBytes() on one BinConn and read back by the other.
     */
    @Test
    public void wireFormReadsBackThroughBinConn() throws Exception {
        BlockingQueue<Message> received = new ArrayBlockingQueue<>(4);
        TaskSet taskSet = new TaskSet();
        taskSet.add(7, (conn, msg) -> {
            received.add(msg);
            return AppMessages.newRet(new ByteArrayIe(3, LONG_VALUE));
        });
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BinConn caller = new BinConn(1, new TaskSet(), new Socket(listener.getInetAddress(), listener.getLocalPort()));
            // The caller's socket connects first, and accept then hands the callee the other end;
            // both conns start before anything is dispatched.
            BinConn callee = new BinConn(2, taskSet, listener.accept());
            caller.start();
            callee.start();
            try {
                caller.dispatch(AppMessages.newAsyncCall(7));
                Message msg = received.poll(5, TimeUnit.SECONDS);
                assertTrue(msg.isAsync() && msg.isCall());
                assertEquals(7, msg.getCode());
                // An ie that a message lacks reads back as null.
                assertEquals(null, msg.getByte(0));

                // Negative values, Long.MIN_VALUE and an empty array test sign handling and zero
                // length at each ie width.
                caller.dispatch(AppMessages.newAsyncCall(7, new ByteIe(0, (byte) -1), new ShortIe(1, (short) -2),
                    new IntIe(2, -3), new LongIe(3, Long.MIN_VALUE), new ByteArrayIe(4, new byte[0]), new ByteArrayIe(5, "abc")));
                msg = received.poll(5, TimeUnit.SECONDS);
                assertEquals(Byte.valueOf((byte) -1), msg.getByte(0));
                assertEquals(Short.valueOf((short) -2), msg.getShort(1));
                assertEquals(Integer.valueOf(-3), msg.getInt(2));
                assertEquals(Long.valueOf(Long.MIN_VALUE), msg.getLong(3));
                assertArrayEquals(new byte[0], msg.getByteArray(4));
                assertEquals("abc", new String(msg.getByteArray(5)));

                // The callee receives this sync call with an id and the default time to live, and
                // the ret carries the same id back.
                Message ret = caller.dispatch(AppMessages.newCall(7, new ByteArrayIe(3, LONG_VALUE)));
                msg = received.poll(5, TimeUnit.SECONDS);
                assertTrue(msg.isSync() && msg.isCall());
                assertNotNull(msg.getId());
                assertEquals(Short.valueOf(Message.DEFAULT_TIME_TO_LIVE), msg.getTimeToLive());
                assertArrayEquals(LONG_VALUE, msg.getByteArray(3));
                assertTrue(ret.isSync() && ret.isRet());
                assertEquals(msg.getId(), ret.getId());
                assertArrayEquals(LONG_VALUE, ret.getByteArray(3));
            } finally {
                // Interrupting both conns in finally stops their threads even when an assertion
                // fails.
                caller.interrupt();
                callee.interrupt();
            }
        }
    }

    @Test
    public void toXmlHoldsEachIe() {
        Ie[] ies = {new ByteIe(0, (byte) 1), new ShortIe(1, (short) 2), new IntIe(2, 3), new LongIe(3, 4),
            new ByteArrayIe(4, new byte[] {(byte) 0xab})};
        Message msg = AppMessages.newCall(9, ies);
        // Setting the id makes id="5" appear in the header that is checked below.
        msg.setId(5);

        String xml = msg.toXML();

        assertTrue(xml, xml.startsWith("<message version=\"32\" type=\"32\" id=\"5\" timeToLive=\"8\" code=\"9\">"));
        for (Ie ie : ies) {
            assertTrue(xml, xml.contains(ie.toXML()));
        }
        // The byte 0xab is written as the hex text "ab".
        assertTrue(xml, xml.contains("<byteArray code=\"4\" value=\"ab\"/>"));
    }
}
