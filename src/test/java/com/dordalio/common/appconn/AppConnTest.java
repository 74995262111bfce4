/*
 * Tests an AppServer and AppClient that call each other over loopback TCP, with each side's
 * handlers registered in a TaskSet. Most tests call startServer first and then newClient, because
 * the client reads the port that startServer chose. The port is chosen once and then reused, so a
 * server restarted in the same test binds the port the client already targets. Handlers on the
 * connection threads report to the test thread through asyncValues and slowCallStarted. stop
 * interrupts both ends after every test.
 */
package com.dordalio.common.appconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class AppConnTest {

    /**
     * Call codes used by the two TaskSets; MISSING_CALL is registered on neither side, so a call
     * with it is never answered.
     */
    private static final int COMPUTE_CALL = 0x10;
    private static final int CALLBACK_CALL = 0x11;
    private static final int ASYNC_CALL = 0x12;
    private static final int MISSING_CALL = 0x13;
    private static final int SLOW_CALL = 0x14;

    /**
     * Capacity 4: add throws if more than four async values are left unpolled.
     */
    private final BlockingQueue<Integer> asyncValues = new ArrayBlockingQueue<>(4);
    private final CountDownLatch slowCallStarted = new CountDownLatch(1);
    /**
     * Zero until the first startServer; after that it is kept, so a restarted server binds the
     * same port.
     */
    private int port;
    private AppServer server;
    private AppClient client;

    @After
    public void stop() {
        // Both are checked for null because illegalProperties builds neither.
        if (client != null) {
            client.interrupt();
        }
        if (server != null) {
            server.interrupt();
        }
    }

    private AppServer startServer(String format) throws Exception {
        if (port == 0) {
            // Binding port 0 and closing the socket at once lets the OS pick a port that is free
            // at that moment.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        TaskSet taskSet = new TaskSet();
        // The ret is computed from the call's ies: twice the int, and the bytes reversed.
        taskSet.add(COMPUTE_CALL, (conn, msg) -> {
            byte[] bytes = msg.getByteArray(1);
            byte[] reversed = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                reversed[i] = bytes[bytes.length - 1 - i];
            }
            // With computeCall's 21 and "abc", this gives 42 and "cba", which is what
            // assertComputed checks.
            return AppMessages.newRet(new IntIe(0, msg.getInt(0) * 2), new ByteArrayIe(1, reversed));
        });
        taskSet.add(ASYNC_CALL, (conn, msg) -> {
            // The handler runs on a connection thread, so it passes the value through the queue
            // for the test thread to poll.
            asyncValues.add(msg.getInt(0));
            return null;
        });
        Properties properties = new Properties();
        properties.setProperty(AppServer.FORMAT, format);
        properties.setProperty(AppServer.BIND_ADDRESS, "127.0.0.1");
        properties.setProperty(AppServer.PORT, String.valueOf(port));
        // Allows the loopback address the client connects from.
        properties.setProperty(AppServer.SOURCES, "127.0.0.1");
        // Id 1 is the value a client must pass as remoteId; clientNamingAnotherRemoteIdIsRefused
        // passes 9 and stays offline.
        server = new AppServer(1, taskSet, properties);
        server.start();
        return server;
    }

    private AppClient newClient(String format, int remoteId, String size, boolean persistent) {
        TaskSet taskSet = new TaskSet();
        // Answers with the index of the conn that took the call and the client's own id, so the
        // server side can see which conn and which client answered.
        taskSet.add(CALLBACK_CALL, (conn, msg) -> AppMessages.newRet(new ShortIe(0, conn.getIndex()),
            new IntIe(1, conn.getLocalId())));
        taskSet.add(SLOW_CALL, (conn, msg) -> {
            // The latch is released before the sleep, so the test knows that this conn is busy for
            // about 2 s.
            slowCallStarted.countDown();
            Thread.sleep(2000);
            return AppMessages.newRet();
        });
        Properties properties = new Properties();
        properties.setProperty(AppClient.FORMAT, format);
        properties.setProperty(AppClient.ADDRESS, "127.0.0.1");
        properties.setProperty(AppClient.PORT, String.valueOf(port));
        // Number of conns the client opens; with "2", binaryCallsBothWays sees indexes 0 and 1.
        properties.setProperty(AppClient.SIZE, size);
        properties.setProperty(AppClient.PERSISTENT, String.valueOf(persistent));
        // Local id 2 is the id that the server's dispatch(2, ...) addresses.
        return new AppClient(2, remoteId, taskSet, properties);
    }

    private static void assertComputed(Message ret) {
        assertTrue(ret.isSync() && ret.isRet());
        assertEquals(Integer.valueOf(42), ret.getInt(0));
        assertEquals("cba", new String(ret.getByteArray(1)));
    }

    private static Message computeCall() {
        return AppMessages.newCall(COMPUTE_CALL, new IntIe(0, 21), new ByteArrayIe(1, "abc"));
    }

    @Test
    public void binaryCallsBothWays() throws Exception {
        startServer("0");
        client = newClient("0", 1, "2", false);
        client.start();
        assertEquals(AppClient.ONLINE, client.getState());

        assertComputed(client.dispatch(computeCall()));

        // Two calls to client 2 must land on two distinct indexes, so the server does not send
        // both calls through one conn.
        Set<Short> indexes = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            Message ret = server.dispatch(2, AppMessages.newCall(CALLBACK_CALL));
            indexes.add(ret.getShort(0));
        }
        assertEquals(Set.of((short) 0, (short) 1), indexes);
        // Dispatch without an id still reaches id 2, because it is the only client.
        assertEquals(Integer.valueOf(2), server.dispatch(AppMessages.newCall(CALLBACK_CALL)).getInt(1));

        // An async call returns null at once; the value is checked when the server's handler
        // queues it.
        assertNull(client.dispatch(AppMessages.newAsyncCall(ASYNC_CALL, new IntIe(0, 5))));
        assertEquals(Integer.valueOf(5), asyncValues.poll(5, TimeUnit.SECONDS));

        try {
            // No handler answers MISSING_CALL, so the sync call ends by timing out.
            client.dispatch(AppMessages.newCall(MISSING_CALL));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("sync call timeout"));
        }

        // Once the server stops, it holds no conn for id 2, so dispatch fails with "null appConn".
        server.interrupt();
        try {
            server.dispatch(2, AppMessages.newCall(CALLBACK_CALL));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("null appConn"));
        }
        // The client has no open conn after interrupt, so dispatch fails with "null conn".
        client.interrupt();
        assertEquals(AppClient.OFFLINE, client.getState());
        try {
            client.dispatch(computeCall());
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("null conn"));
        }
    }

    @Test
    public void roundRobinCallToASlowClientDoesNotHoldUpOtherCalls() throws Exception {
        startServer("0");
        client = newClient("0", 1, "2", false);
        client.start();
        // The slow call blocks for about 2 s, so it runs on its own thread while the test thread
        // times the second call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Message> slowRet = executor.submit(() -> server.dispatch(AppMessages.newCall(SLOW_CALL)));
            assertTrue(slowCallStarted.await(5, TimeUnit.SECONDS));

            long start = System.currentTimeMillis();
            assertEquals(Integer.valueOf(2), server.dispatch(2, AppMessages.newCall(CALLBACK_CALL)).getInt(1));
            // 1000 ms is well under the 2 s that the slow handler sleeps, so the callback cannot
            // have waited for it.
            assertTrue(System.currentTimeMillis() - start < 1000);
            assertTrue(slowRet.get().isRet());
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void echoFailuresWithASuccessBetweenThemKeepTheConn() throws Exception {
        startServer("0");
        // The first and third echoes outlive their time to live; the second is answered.
        AtomicInteger echoes = new AtomicInteger();
        // This replaces the echo handler before client.start, so it answers every echo the client
        // sends.
        server.taskSet.add(AppMessages.ECHO_CALL, (conn, msg) -> {
            if (echoes.incrementAndGet() % 2 == 1) {
                Thread.sleep(9000);
            }
            return AppMessages.newRet();
        });
        // With one conn, every echo travels through the conn whose state is checked.
        client = newClient("0", 1, "1", false);
        client.start();
        Conn conn = client.getList().get(0);

        while (echoes.get() < 3) {
            Thread.sleep(500);
        }
        // Ten seconds outlasts the third echo's 9 s sleep, so its failure has happened before the
        // state is read.
        Thread.sleep(10000);

        assertEquals(AppClient.ONLINE, conn.getState());
    }

    @Test
    public void clientNamingAnotherRemoteIdIsRefused() throws Exception {
        startServer("0");
        // Remote id 9 does not match the server's id 1, so the client is refused and start leaves
        // it OFFLINE.
        client = newClient("0", 9, "1", false);

        client.start();

        assertEquals(AppClient.OFFLINE, client.getState());
    }

    @Test
    public void xmlSyncCall() throws Exception {
        startServer("1");
        client = newClient("1", 1, "1", false);
        client.start();
        assertEquals(AppClient.ONLINE, client.getState());

        assertComputed(client.dispatch(computeCall()));
        assertEquals(Integer.valueOf(2), server.dispatch(2, AppMessages.newCall(CALLBACK_CALL)).getInt(1));
    }

    @Test
    public void persistentClientReopensItsConnAfterTheServerComesBack() throws Exception {
        startServer("0");
        client = newClient("0", 1, "1", true);
        client.start();
        Conn conn = client.getList().get(0);

        server.interrupt();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for the conn to notice that the server is gone.
        while (conn.getState() != AppClient.OFFLINE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(AppClient.OFFLINE, conn.getState());
        // The closed listener can hold its port until its accept thread wakes up.
        for (int attempt = 1; ; attempt++) {
            try {
                startServer("0");
                break;
            } catch (BindException e) {
                // After 20 attempts, or about 2 s of waiting, the bind failure is rethrown.
                if (attempt == 20) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        deadline = System.currentTimeMillis() + 20000;
        // Gives the persistent client up to 20 s to reopen its conn before the call is checked.
        while (client.getList().get(0).getState() != AppClient.ONLINE && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(AppClient.ONLINE, client.getState());
        assertComputed(client.dispatch(computeCall()));
    }

    @Test
    public void illegalProperties() {
        // Each row holds a property, a bad value and the expected start of the error message;
        // formats "x" and "2" are both rejected.
        String[][] cases = {{AppServer.FORMAT, "x", "illegal format"}, {AppServer.FORMAT, "2", "illegal format"},
            {AppServer.PORT, "x", "illegal port"}, {AppServer.SOURCES, "[1::", "illegal sources"}};
        for (String[] c : cases) {
            Properties properties = new Properties();
            properties.setProperty(c[0], c[1]);
            try {
                // Only the constructor runs, so the bad property must be rejected before any
                // start.
                new AppServer(1, new TaskSet(), properties);
                fail(c[1]);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[2]));
            }
        }
    }
}
