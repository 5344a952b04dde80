/*
 * Holds one route point's place, text, audio and play conditions, plus the run state the engine
 * changes while playing it. The copy constructor clones every field. The match methods read the
 * device clock through Calendar on each call and test the time window, the date window and the
 * every-lists. countDownPriority, countDownDelay and isCompleted change the run state in place.
 */
package com.gallenex.androidbus;

import java.util.Calendar;

/**
 * One point of a route as the engine plays it. MainService fills it from the route's preferences;
 * -1 marks an unset bound and an empty every-list matches any day. The engine plays copies, so
 * the countdowns and flags of a run never reach the loaded route lists.
 */
public class RoutePoint {
    public String fileName;
    public String name;
    public String details1;
    public String details2;
    /**
     * 5 is a start point and 6 an end point.
     */
    public int type;
    public double latitude;
    public double longitude;
    /**
     * Radius in meters.
     */
    public int tolerance;
    public String audioFile;
    public boolean enabled;
    /**
     * The time bounds are switched on and off by the hour alone: an hour of -1 disables a bound
     * whatever its minute and second hold.
     */
    public int fromHour = -1;
    public int fromMinute = -1;
    public int fromSecond = -1;
    public int toHour = -1;
    public int toMinute = -1;
    public int toSecond = -1;
    public float fromSpeed = -1.0F;
    public float toSpeed = -1.0F;
    public int delay;
    public int priority;
    public float fromAccuracy = -1.0F;
    public float toAccuracy = -1.0F;
    /**
     * The date bounds are switched by the day alone, and month and year count only when the day is
     * set.
     */
    public int fromDay = -1;
    public int fromMonth = -1;
    public int fromYear = -1;
    public int toDay = -1;
    public int toMonth = -1;
    public int toYear = -1;
    /**
     * Empty arrays rather than null, so matchesAny can read length without a null check.
     */
    public int[] everyDates = new int[0];
    public int[] everyMonths = new int[0];
    public int[] everyDays = new int[0];
    public int repeatTimes;
    public boolean repeatForever;
    public float fromOcd = -1.0F;
    public float toOcd = -1.0F;
    public float everyOcd = -1.0F;
    public boolean excludeAdcse;
    /**
     * isCompleted clears executed and queued when it re-arms a point, but it leaves played set.
     */
    public boolean executed;
    public boolean queued;
    public boolean played;

    public RoutePoint() {
    }

    public RoutePoint(RoutePoint point) {
        fileName = point.fileName;
        name = point.name;
        details1 = point.details1;
        details2 = point.details2;
        type = point.type;
        latitude = point.latitude;
        longitude = point.longitude;
        tolerance = point.tolerance;
        audioFile = point.audioFile;
        enabled = point.enabled;
        fromHour = point.fromHour;
        fromMinute = point.fromMinute;
        fromSecond = point.fromSecond;
        toHour = point.toHour;
        toMinute = point.toMinute;
        toSecond = point.toSecond;
        fromSpeed = point.fromSpeed;
        toSpeed = point.toSpeed;
        delay = point.delay;
        priority = point.priority;
        fromAccuracy = point.fromAccuracy;
        toAccuracy = point.toAccuracy;
        fromDay = point.fromDay;
        fromMonth = point.fromMonth;
        fromYear = point.fromYear;
        toDay = point.toDay;
        toMonth = point.toMonth;
        toYear = point.toYear;
        // The lists are never changed after loading, so the copy shares them.
        everyDates = point.everyDates;
        everyMonths = point.everyMonths;
        everyDays = point.everyDays;
        repeatTimes = point.repeatTimes;
        repeatForever = point.repeatForever;
        fromOcd = point.fromOcd;
        toOcd = point.toOcd;
        everyOcd = point.everyOcd;
        excludeAdcse = point.excludeAdcse;
        executed = point.executed;
        queued = point.queued;
        played = point.played;
    }

    public boolean isWithinTimeRange() {
        // Times are compared as seconds of the day. An hour of -1 marks an unset bound, both unset
        // accept any time, and a lone bound accepts the times on its side of it.
        Calendar now = Calendar.getInstance();
        int time = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        // Example: 07:30:15 gives 7*3600 + 30*60 + 15 = 27015. Both bounds are inclusive, and from
        // must not be later than to for any time to match.
        int fromTime = fromHour == -1 ? -1 : fromHour * 3600 + fromMinute * 60 + fromSecond;
        int toTime = toHour == -1 ? -1 : toHour * 3600 + toMinute * 60 + toSecond;
        if (fromTime == -1 && toTime == -1) {
            return true;
        }
        if (fromTime == -1) {
            return time <= toTime;
        }
        if (toTime == -1) {
            return time >= fromTime;
        }
        return time >= fromTime && time <= toTime;
    }

    public boolean isWithinDateRange() {
        // Dates are compared as yyyyMMdd numbers, e.g. 31/12/2024 is 20241231. A day of -1 marks
        // an unset bound, with the same rules as the time range.
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. Month 3, day 5 of year Y gives Y*10000 +
        // 305.
        int date = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100
                + now.get(Calendar.DAY_OF_MONTH);
        // Stored months must be 1..12 to line up with the +1 applied to the current month.
        int fromDate = fromDay == -1 ? -1 : fromYear * 10000 + fromMonth * 100 + fromDay;
        int toDate = toDay == -1 ? -1 : toYear * 10000 + toMonth * 100 + toDay;
        if (fromDate == -1 && toDate == -1) {
            return true;
        }
        if (fromDate == -1) {
            return date <= toDate;
        }
        if (toDate == -1) {
            return date >= fromDate;
        }
        return date >= fromDate && date <= toDate;
    }

    // Day of the month, 1..31.
    public boolean matchesEveryDates() {
        return matchesAny(everyDates, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    // Month, 1..12.
    public boolean matchesEveryMonths() {
        return matchesAny(everyMonths, Calendar.getInstance().get(Calendar.MONTH) + 1);
    }

    // Day of the week as Calendar counts it: 1 is Sunday, 7 is Saturday.
    public boolean matchesEveryDays() {
        return matchesAny(everyDays, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * An empty list accepts any value. Otherwise a linear search looks for an exact match, and
     * duplicate entries change nothing.
     */
    private static boolean matchesAny(int[] values, int value) {
        if (values.length == 0) {
            return true;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    // Called on each pass the priority blocks the point; it fires once priority reaches 0.
    public void countDownPriority() {
        // Nothing here stops at 0; further calls take the value below it.
        priority--;
    }

    // Called on each pass the delay blocks the point; it fires once delay reaches 0.
    public void countDownDelay() {
        delay--;
    }

    /**
     * Has side effects, so each call on a played point uses up a repeat. Example: with repeatTimes
     * 2, the first completed play re-arms with 1 left and the second with 0. The third returns
     * true, so the point plays three times. A point not yet played always returns true.
     */
    public boolean isCompleted() {
        // A played point that repeats forever, or has repeats left, is armed again so the engine
        // can play it on a later pass; each repeat uses up one of repeatTimes.
        if (played && (repeatForever || repeatTimes > 0)) {
            if (!repeatForever) {
                repeatTimes--;
            }
            executed = false;
            queued = false;
            return false;
        }
        return true;
    }
}
