/*
 * Checks that a User's port marshals to XML through JAXB and that a user named root holds every
 * privilege.
 */
package com.dordalio.base.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Date;
import java.util.Set;

import javax.xml.bind.JAXB;

import org.junit.Test;

public class UserTest {

    /**
     * Shared factory, also used by UserHandlerTest. Every user has id 7 and the same password, and
     * the fifth argument is true exactly when a password end date is given.
     */
    static User user(String username, User.STATE state, Date passwordEndDate, Set<String> privileges) {
        return new User(7, username, "secret", state, passwordEndDate != null, true, "Ann", "Lee", null, new Date(),
            passwordEndDate, null, null, privileges);
    }

    @Test
    public void userPortMarshalsToXml() {
        StringWriter xml = new StringWriter();

        JAXB.marshal(user("ann", User.STATE.ACTIVE, null, Set.of("read")).getUserPort(), xml);

        assertTrue(xml.toString(), xml.toString().contains("username=\"ann\""));
        // The state enum is expected in lower case in the XML.
        assertTrue(xml.toString(), xml.toString().contains("state=\"active\""));
        assertTrue(xml.toString(), xml.toString().contains("<privilegeSet>read</privilegeSet>"));
    }

    @Test
    public void rootHoldsEveryPrivilege() {
        // Root holds a privilege that is not in its empty set. Any other user holds only the
        // privileges listed.
        assertTrue(user("root", User.STATE.ACTIVE, null, Set.of()).contains("write"));
        assertTrue(user("ann", User.STATE.ACTIVE, null, Set.of("read")).contains("read"));
        assertFalse(user("ann", User.STATE.ACTIVE, null, Set.of("read")).contains("write"));
    }
}
