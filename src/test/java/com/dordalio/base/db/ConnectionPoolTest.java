/*
 * Exercises ConnectionPool against an in-memory H2 database. It covers handing out idle
 * connections and marking them busy, failing when none is idle, replacing a connection that has
 * gone invalid, and closing them all.
 */
package com.dordalio.base.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionPoolTest {

    private ConnectionPool pool;

    @Before
    public void open() throws Exception {
        // With the last argument 2, the tests expect a third getConnection to fail while both
        // connections are busy.
        pool = new ConnectionPool("org.h2.Driver", "jdbc:h2:mem:", "sa", "", (short) 2);
    }

    @After
    public void close() {
        pool.close();
    }

    private static int selectOne(Connection connection) throws SQLException {
        try (ResultSet resultSet = connection.createStatement().executeQuery("SELECT 1")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @Test
    public void handsOutIdleConnectionsRoundRobinUntilMaxScan() throws Exception {
        Connection first = pool.getConnection();
        Connection second = pool.getConnection();

        assertNotSame(first, second);
        assertEquals(Connection.BUSY, first.getState());
        assertEquals(1, selectOne(first));
        assertEquals(1, selectOne(second));
        // Both connections are busy, so the scan finds none idle and throws with a message ending
        // in max scan.
        try {
            pool.getConnection();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().endsWith("max scan"));
        }
        // Setting the state back to idle is enough for the pool to hand out the same object again.
        first.setState(Connection.IDLE);
        assertSame(first, pool.getConnection());
    }

    @Test
    public void offlineConnectionIsReopened() throws Exception {
        Connection first = pool.getConnection();
        pool.getConnection();

        // One conn exception leaves the connection valid; a second makes it invalid.
        first.addConnException();
        assertTrue(first.isValid());
        first.addConnException();
        assertFalse(first.isValid());

        // Both connections were busy, yet a working connection comes back, distinct from the
        // invalid one.
        Connection reopened = pool.getConnection();
        assertNotSame(first, reopened);
        assertEquals(1, selectOne(reopened));
    }

    @Test
    public void closeClosesEveryConnection() throws Exception {
        Connection first = pool.getConnection();
        Connection second = pool.getConnection();

        // The After method closes the pool again, so a second close must not throw.
        pool.close();

        assertFalse(first.isValid());
        assertFalse(second.isValid());
        try {
            first.createStatement();
            fail();
        } catch (SQLException e) {
        }
    }
}
