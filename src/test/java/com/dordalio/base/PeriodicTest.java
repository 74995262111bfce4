/*
 * Checks how Periodic computes its next date for each period kind, measured from a fixed Wednesday
 * at half past ten. It also covers the static helpers, period lookup and yearly date parsing.
 * Expected values are built with day(), which has no time part, so every next date is expected at
 * midnight.
 */
package com.dordalio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

import com.dordalio.base.Periodic.PERIOD;

public class PeriodicTest {

    private static final Date WEDNESDAY = new GregorianCalendar(2025, Calendar.JANUARY, 15, 10, 30).getTime();

    private static Date day(int year, int month, int dayOfMonth) {
        return new GregorianCalendar(year, month, dayOfMonth).getTime();
    }

    /**
     * Builds a Periodic and asks for its next date after the fixed Wednesday.
     */
    private static Date next(PERIOD period, Integer explicitDays, Integer periodDay, String yearlyDate) {
        return new Periodic(period, explicitDays, periodDay, yearlyDate).getNextDate(WEDNESDAY);
    }

    @Test
    public void nextDateOfEachPeriod() {
        // Explicit days count forward from the reference, so three days lands on the Saturday.
        assertEquals(day(2025, Calendar.JANUARY, 18), next(PERIOD.EXPLICIT, 3, null, null));
        assertEquals(day(2025, Calendar.JANUARY, 16), next(PERIOD.DAILY, null, null, null));
        // Weekly gives the coming matching weekday: Friday is two days on, Monday five.
        assertEquals(day(2025, Calendar.JANUARY, 17), next(PERIOD.WEEKLY, null, Calendar.FRIDAY, null));
        assertEquals(day(2025, Calendar.JANUARY, 20), next(PERIOD.WEEKLY, null, Calendar.MONDAY, null));
        // Monthly day 20 is still ahead in the reference month. Day 10 has already passed, so it
        // rolls to the next month.
        assertEquals(day(2025, Calendar.JANUARY, 20), next(PERIOD.MONTHLY, null, 20, null));
        assertEquals(day(2025, Calendar.FEBRUARY, 10), next(PERIOD.MONTHLY, null, 10, null));
        Periodic yearly = new Periodic(PERIOD.YEARLY, null, null, "1-1");
        // Measured against the current clock, so the yearly date must roll over to the next year.
        assertEquals(day(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1), yearly.getNextDate(new Date()));
        assertNull(next(null, null, null, null));
    }

    @Test
    public void weeklyOnSundayInAMondayFirstLocaleGivesTheComingMonday() {
        Locale locale = Locale.getDefault();
        // The UK locale starts weeks on Monday. From a Sunday the expected result is the next day,
        // not the Monday that began that week.
        Locale.setDefault(Locale.UK);
        try {
            Periodic weekly = new Periodic(PERIOD.WEEKLY, null, Calendar.MONDAY, null);
            assertEquals(day(2025, Calendar.JANUARY, 20), weekly.getNextDate(day(2025, Calendar.JANUARY, 19)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void staticNextDates() {
        // Built from the clock, so the expected tomorrow follows the day the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        int year = tomorrow.get(Calendar.YEAR);
        int month = tomorrow.get(Calendar.MONTH);
        int dayOfMonth = tomorrow.get(Calendar.DAY_OF_MONTH);

        assertEquals(day(year, month, dayOfMonth), Periodic.getNextDate());
        // The three-argument form keeps tomorrow's date and sets hour, minute and second.
        assertEquals(new GregorianCalendar(year, month, dayOfMonth, 6, 30, 15).getTime(), Periodic.getNextDate(6, 30, 15));
    }

    @Test
    public void periodByIdAndByName() {
        assertEquals(PERIOD.WEEKLY, PERIOD.getPeriod(3));
        assertEquals(PERIOD.MONTHLY, PERIOD.getPeriod("monthly"));
        assertNull(PERIOD.getPeriod(9));
        // Names match case-sensitively, so a capitalised name gives null.
        assertNull(PERIOD.getPeriod("Monthly"));
    }

    @Test
    public void yearlyFieldThatDoesNotParseKeepsTodaysValue() {
        Calendar today = Calendar.getInstance();

        Date yearlyDate = new Periodic(PERIOD.YEARLY, null, null, "x-15").getYearlyDate();

        // The expected value is today's date at midnight.
        assertEquals(day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)), yearlyDate);
    }
}
