/*
 * Computes the next date on which a recurring event falls, counted from a given date. A Periodic
 * holds a PERIOD kind plus the field that kind reads: explicitDays for EXPLICIT, periodDay for
 * WEEKLY and MONTHLY, and yearlyDate for YEARLY. getNextDate(Date) truncates the input to local
 * midnight and moves it forward. The static overloads give tomorrow at midnight or at a given
 * time.
 */
package com.dordalio.base;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Periodic {
    
    public enum PERIOD {
        
        EXPLICIT    (1, "explicit"),
        DAILY       (2, "daily"),
        WEEKLY      (3, "weekly"),
        MONTHLY     (4, "monthly"),
        YEARLY      (5, "yearly");
        
        private final int id;
        private final String name;
        
        private PERIOD(int id, String name) {
            this.id = id;
            this.name = name;
        }
        
        public int getId() {
            return id;
        }
        
        public String getName() {
            return name;
        }

        /**
         * Linear lookup by id 1 to 5, or by exact case-sensitive name in the overload below;
         * anything else gives null.
         */
        public static PERIOD getPeriod(int id) {
            for(PERIOD period:values()) {
                if(period.getId() == id) {
                    return period;
                }
            }
            return null;
        }
                
        public static PERIOD getPeriod(String name) {
            for(PERIOD period:values()) {
                if(period.getName().equals(name)) {
                    return period;
                }
            }
            return null;
        }
    }
    
    private final PERIOD period;
    private final Integer explicitDays;
    private final Integer periodDay; //day of week for weekly, day of month for monthly
    private final String yearlyDate;

    public Periodic(PERIOD period, Integer explicitDays, Integer periodDay, String yearlyDate) {
        this.period = period;
        this.explicitDays = explicitDays;
        this.periodDay = periodDay;
        this.yearlyDate = yearlyDate;
    }
    
    /**
     * A weekly or monthly target equal to today's day moves a full period ahead; a null period
     * gives null.
     */
    public Date getNextDate(Date date) {
        
        Calendar calendar = Calendar.getInstance();        
        calendar.setTime(date);                
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);                
                
        if(period == null) {
            return null;
        }
        
        if(period == PERIOD.EXPLICIT) {
            calendar.add(Calendar.DAY_OF_YEAR, explicitDays);            
        }
        else if(period == PERIOD.DAILY) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);            
        }
        else if(period == PERIOD.WEEKLY) {
            // periodDay uses Calendar.DAY_OF_WEEK numbering (Sunday = 1 through Saturday = 7). A
            // day not later than today in the week, counted from the calendar's first day of week,
            // first moves on a week. The day is then set within that week.
            int firstDayOfWeek = calendar.getFirstDayOfWeek();
            // Example with Sunday first: on Wednesday (4), Monday (2) gives 1 <= 3, so next week's
            // Monday; Friday (6) gives 5 > 3, so this Friday.
            if((periodDay - firstDayOfWeek + 7) % 7 <= (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            }
            calendar.set(Calendar.DAY_OF_WEEK, periodDay);            
        }
        else if(period == PERIOD.MONTHLY) {
            // Example: from the 15th, periodDay 10 gives the 10th of next month and 20 the 20th of
            // this month. The default Calendar is lenient, so from April 5 a periodDay of 31 gives
            // May 1.
            if(periodDay <= calendar.get(Calendar.DAY_OF_MONTH)) {
                calendar.add(Calendar.MONTH, 1);
            }
            calendar.set(Calendar.DAY_OF_MONTH, periodDay);            
        }
        else if(period == PERIOD.YEARLY) {
            // getYearlyDate uses the clock's current year, not the year of date; a month and day
            // on or before the truncated input moves a year later.
            Date tmpYearlyDate = getYearlyDate();
            if(!tmpYearlyDate.after(calendar.getTime())) {
                calendar.setTime(tmpYearlyDate);
                calendar.add(Calendar.YEAR, 1);
            }
            else {
                calendar.setTime(tmpYearlyDate);
            }                        
        }
        
        return calendar.getTime();
    }
    
    public static Date getNextDate() {
                
        Calendar calendar = Calendar.getInstance();                        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
                                
        return calendar.getTime();
    }
    
    /**
     * Always tomorrow at the given time, even when that time is still ahead today.
     */
    public static Date getNextDate(int hourOfDay, int minute, int second) {
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.clear(Calendar.MILLISECOND);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        
        return calendar.getTime();
    }
    
    /**
     * Parses yearlyDate as month-day with a 1-based month, so "12-25" gives December 25 of the
     * current year at midnight. Missing parts keep today's values. On a NumberFormatException,
     * fields set before it stay and only a warning is logged.
     */
    public Date getYearlyDate() {
                
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
                
        String[] dateArray = yearlyDate.split("-");
        
        try {
            if(dateArray.length > 0) {
                // Calendar months start at 0. Fields resolve only at getTime, so setting the month
                // before the day does not roll over through today's day.
                calendar.set(Calendar.MONTH, Integer.parseInt(dateArray[0]) - 1);
            }

            if(dateArray.length > 1) {            
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateArray[1]));
            }
        }
        catch(NumberFormatException nfe) {
            Logger.getLogger("com.dordalio.cf").log(Level.WARNING, nfe.getMessage());
        }
        
        return calendar.getTime();
    }
    
    public PERIOD getPeriod(){
        return period;
    }
    
    public Integer getExplicitDays(){
        return explicitDays;
    }
    
    public Integer getPeriodDay(){
        return periodDay;
    }
}
