/*
 * Checks UserHandler login through an in-memory subclass. The right password returns the stored
 * user and records the login. Repeated failures lock a user, except root. An expired password, a
 * locked state or an idle state each give null.
 */
package com.dordalio.base.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class UserHandlerTest {

    /**
     * Replaces storage with a map keyed by username and captures each record and lock call in
     * lists for the assertions.
     */
    private static class MemoryUserHandler extends UserHandler {
        final Map<String, User> users = new HashMap<>();
        final List<String> records = new ArrayList<>();
        final List<Integer> locks = new ArrayList<>();

        MemoryUserHandler(User... users) {
            // The lock test makes three failed attempts per user, one more than the second
            // argument here.
            super(60000, 2);
            for (User user : users) {
                this.users.put(user.getUsername(), user);
            }
        }

        @Override
        protected User getUser(String username) {
            return users.get(username);
        }

        @Override
        protected boolean auth(User user, String password) {
            return user.getPassword().equals(password);
        }

        @Override
        protected void record(int userId, Date timestamp, String address) {
            records.add(userId + " " + address);
        }

        @Override
        protected void lock(int userId) {
            locks.add(userId);
        }
    }

    @Test
    public void rightPasswordGivesTheUserAndRecordsIt() {
        User ann = UserTest.user("ann", User.STATE.ACTIVE, null, Set.of());
        MemoryUserHandler handler = new MemoryUserHandler(ann);

        assertSame(ann, handler.getUser("ann", "secret", "10.0.0.9"));
        // The record holds the user id, which is 7 for every test user, and the address. The
        // address is also stored on the user.
        assertEquals(List.of("7 10.0.0.9"), handler.records);
        assertEquals("10.0.0.9", ann.getAddressRecord());
    }

    @Test
    public void failuresPastTheMaximumLockAUserButNeverRoot() {
        User ann = UserTest.user("ann", User.STATE.ACTIVE, null, Set.of());
        User root = UserTest.user("root", User.STATE.ACTIVE, null, Set.of());
        MemoryUserHandler handler = new MemoryUserHandler(ann, root);

        // Each user gets three wrong passwords. The locks list ends with a single id, so lock ran
        // once and only for the non-root user, though both users share id 7.
        for (int i = 0; i < 3; i++) {
            assertNull(handler.getUser("ann", "wrong", "a"));
            assertNull(handler.getUser("root", "wrong", "a"));
        }

        assertEquals(List.of(7), handler.locks);
        assertEquals(User.STATE.LOCKED, ann.getState());
        assertNull(handler.getUser("ann", "secret", "a"));
        // Root still logs in after the same failures, while the locked user is refused even with
        // the right password.
        assertSame(root, handler.getUser("root", "secret", "a"));
    }

    @Test
    public void expiredPasswordLockedOrIdleUserGivesNull() {
        MemoryUserHandler handler = new MemoryUserHandler(
            UserTest.user("old", User.STATE.ACTIVE, new Date(System.currentTimeMillis() - 1000), Set.of()),
            UserTest.user("locked", User.STATE.LOCKED, null, Set.of()),
            UserTest.user("idle", User.STATE.IDLE, null, Set.of()));

        // Each user supplies the right password, so the null comes only from expiry, state LOCKED
        // or state IDLE.
        assertNull(handler.getUser("old", "secret", "a"));
        assertNull(handler.getUser("locked", "secret", "a"));
        assertNull(handler.getUser("idle", "secret", "a"));
    }
}
