/*
 * Checks that a CompositeIE built from child ies encodes to value bytes that parse back to the
 * same child values and XML. It also checks that code 5 keeps only the first value byte, and that
 * parsing stops at an item that runs past the end.
 */
package com.dordalio.base.appconn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CompositeIETest {

    @Test
    public void valueBytesParseBackToTheSameChildren() {
        Date date = new GregorianCalendar(2024, Calendar.MARCH, 15).getTime();
        Date timestamp = new GregorianCalendar(2024, Calendar.MARCH, 15, 13, 45, 9).getTime();
        IE[] children = {new IEByte((byte) 5), new IEInteger(300), new IELong(70000), new IEByteArray("abc"),
            new IEDate(date), new IETimestamp(timestamp)};
        CompositeIE composite = new CompositeIE(200, (byte) 0, children);

        // Round trip: the two-argument constructor parses the bytes that getValue() produced.
        CompositeIE parsed = new CompositeIE(200, composite.getValue());

        assertEquals(Byte.valueOf((byte) 5), parsed.getIEByte());
        assertEquals(Integer.valueOf(300), parsed.getIEInteger());
        assertEquals(Long.valueOf(70000), parsed.getIELong());
        assertEquals("abc", parsed.getString());
        assertEquals(date, parsed.getIEDate());
        assertEquals(timestamp, parsed.getIETimestamp());
        String xml = composite.toXML();
        // The composite XML must contain each child's own toXML() text unchanged.
        for (IE child : children) {
            assertTrue(xml, xml.contains(child.toXML()));
        }
    }

    @Test
    public void typeBelow128CarriesOneByte() {
        // Two bytes go in under code 5, but only the first is kept, both in the value and in the
        // XML.
        CompositeIE composite = new CompositeIE(5, new byte[] {7, 8});

        assertArrayEquals(new byte[] {7}, composite.getValue());
        assertTrue(composite.toXML().contains("value=\"7\""));
    }

    @Test
    public void itemRunningPastTheEndIsDroppedWithTheRest() {
        byte[] value = {(byte) 0xD0, 2, 0, 10, (byte) 0xD1, 4, 0, 1, (byte) 0x30};

        // Per the assertions, the first item yields the integer. The later one claims more bytes
        // than remain, so it is dropped along with everything after it.
        CompositeIE parsed = new CompositeIE(200, value);

        assertEquals(Integer.valueOf(10), parsed.getIEInteger());
        assertNull(parsed.getIELong());
        assertNull(parsed.getIEByte());
    }
}
