/*
 * Tests RoutePoint's time and date windows, its every-date, month and weekday lists, and the
 * priority, delay and repeat countdowns on the copy the engine plays. fixNow picks a default time
 * zone in which the current instant reads about 12:00 and keeps that instant in now; restoreZone
 * puts the old zone back after each test. The at() helper builds every bound as an offset from
 * now. inTime and inDate copy only the fields of the Calendars they are given into a fresh
 * RoutePoint, then call its range check.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RoutePoint: the time, date and every-day windows, the priority and delay countdowns, the repeats
 * and the copies the engine plays (the point conditions rest on these).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePointTest {

	/**
	 * Kept so restoreZone can put it back: TimeZone.setDefault changes the zone for the whole JVM,
	 * including later tests.
	 */
	private TimeZone savedZone;
	private Calendar now;

	@Before
	public void fixNow() {
		// A zone where it is about noon now, so windows of a few seconds or days never cross midnight
		savedZone = TimeZone.getDefault();
		// Milliseconds since UTC midnight. At 09:00 UTC this is 32400000, so the offset is
		// 43200000 - 32400000 = 10800000 (+3 h) and local time reads 12:00. At 18:00 UTC the
		// offset is -6 h. It always stays within ±12 h, which fits the int cast.
		long utcMs = System.currentTimeMillis() % 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - utcMs), "noon"));
		// Read once, after the zone change, so every at() bound derives from one instant. The real
		// clock keeps running, which is why the windows keep margins of 20 seconds or more.
		now = Calendar.getInstance();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	/**
	 * Works on a clone, so now never moves between calls. Fields are added in the order seconds,
	 * days, months, years.
	 */
	private Calendar at(int seconds, int days, int months, int years) {
		Calendar c = (Calendar) now.clone();
		c.add(Calendar.SECOND, seconds);
		c.add(Calendar.DAY_OF_MONTH, days);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.YEAR, years);
		return c;
	}

	/**
	 * A null bound leaves the point's from or to fields at their defaults. The asserts show that
	 * such a side is open.
	 */
	private boolean inTime(Calendar from, Calendar to) {
		RoutePoint p = new RoutePoint();
		if (from != null) {
			p.fromHour = from.get(Calendar.HOUR_OF_DAY);
			p.fromMinute = from.get(Calendar.MINUTE);
			p.fromSecond = from.get(Calendar.SECOND);
		}
		if (to != null) {
			p.toHour = to.get(Calendar.HOUR_OF_DAY);
			p.toMinute = to.get(Calendar.MINUTE);
			p.toSecond = to.get(Calendar.SECOND);
		}
		return p.isWithinTimeRange();
	}

	private boolean inDate(Calendar from, Calendar to) {
		RoutePoint p = new RoutePoint();
		if (from != null) {
			p.fromDay = from.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH counts from 0, so adding 1 gives the 1–12 month that RoutePoint is
			// given.
			p.fromMonth = from.get(Calendar.MONTH) + 1;
			p.fromYear = from.get(Calendar.YEAR);
		}
		if (to != null) {
			p.toDay = to.get(Calendar.DAY_OF_MONTH);
			p.toMonth = to.get(Calendar.MONTH) + 1;
			p.toYear = to.get(Calendar.YEAR);
		}
		return p.isWithinDateRange();
	}

	@Test
	public void timeAndDateWindows() {
		assertTrue(inTime(null, null));
		assertTrue(inTime(at(-20, 0, 0, 0), at(20, 0, 0, 0)));
		assertFalse(inTime(at(20, 0, 0, 0), at(40, 0, 0, 0)));
		assertFalse(inTime(at(-40, 0, 0, 0), at(-20, 0, 0, 0)));
		assertTrue(inTime(at(-20, 0, 0, 0), null));
		assertFalse(inTime(at(20, 0, 0, 0), null));
		assertTrue(inTime(null, at(20, 0, 0, 0)));
		assertFalse(inTime(null, at(-20, 0, 0, 0)));
		// Both bounds are in the past: the window opened an hour ago and closed a minute ago, so
		// now is outside it.
		assertFalse(inTime(at(-3600, 0, 0, 0), at(-60, 0, 0, 0)));

		assertTrue(inDate(null, null));
		assertTrue(inDate(at(0, -1, 0, 0), at(0, 1, 0, 0)));
		assertTrue(inDate(at(0, 0, 0, 0), at(0, 0, 0, 0)));
		assertFalse(inDate(at(0, 1, 0, 0), at(0, 2, 0, 0)));
		assertFalse(inDate(at(0, 1, 0, 0), null));
		assertFalse(inDate(null, at(0, -1, 0, 0)));
		// Month and year weigh more than the day
		assertFalse(inDate(at(0, -1, 0, 1), null));
		assertFalse(inDate(null, at(0, 1, -1, 0)));
		// From is one day later but a month earlier. To is one day earlier but a year later. So
		// now lies inside the window.
		assertTrue(inDate(at(0, 1, -1, 0), at(0, -1, 0, 1)));
	}

	@Test
	public void everyDatesMonthsDays() {
		int date = now.get(Calendar.DAY_OF_MONTH);
		int month = now.get(Calendar.MONTH) + 1;
		int weekDay = now.get(Calendar.DAY_OF_WEEK);
		RoutePoint p = new RoutePoint();
		// A fresh point has empty lists, and each of the three checks passes.
		assertTrue(p.matchesEveryDates() && p.matchesEveryMonths() && p.matchesEveryDays());
		// date % 28 + 1 never equals date for 1–31: 28 gives 1, 29 gives 2, 31 gives 4. The list
		// therefore holds one non-matching date plus the real one, and one match is enough.
		p.everyDates = new int[] { date % 28 + 1, date };
		p.everyMonths = new int[] { month };
		p.everyDays = new int[] { weekDay };
		assertTrue(p.matchesEveryDates() && p.matchesEveryMonths() && p.matchesEveryDays());
		p.everyDates = new int[] { date % 28 + 1 };
		// The next month and the next weekday wrap around: 12 gives 1, and Saturday (7) gives
		// Sunday (1). So none of the lists holds today's value.
		p.everyMonths = new int[] { month % 12 + 1 };
		p.everyDays = new int[] { weekDay % 7 + 1 };
		assertFalse(p.matchesEveryDates() || p.matchesEveryMonths() || p.matchesEveryDays());
	}

	@Test
	public void countdownsAndRepeatsOnEngineCopies() throws Exception {
		// Every field reaches the copy the engine plays
		RoutePoint original = new RoutePoint();
		int n = 1;
		// Every public field, inherited ones included, gets a distinct value chosen by its type,
		// so a field copied into the wrong place shows up. Any other type receives an int array,
		// so the test expects the remaining public fields to accept one.
		for (Field f : RoutePoint.class.getFields()) {
			Class<?> t = f.getType();
			f.set(original, t == int.class ? (Object) (n + 100) : t == float.class ? (Object) (n + 0.5F)
					: t == double.class ? (Object) (n + 0.25) : t == boolean.class ? (Object) (n % 2 == 0)
					: t == String.class ? (Object) ("s" + n) : new int[] { n });
			n++;
		}
		// These fields are set again after the loop so the countdowns start from known values and
		// the point starts unplayed.
		original.priority = 2;
		original.delay = 1;
		original.repeatTimes = 2;
		original.repeatForever = false;
		original.played = original.executed = original.queued = false;
		MainService service = new MainService();
		service.downRoutePoints = new ArrayList<RoutePoint>();
		service.downRoutePoints.add(original);
		// The engine builds engineCurrentRoute from downRoutePoints. assertNotSame shows that the
		// point it holds is a separate object, and the field loop shows that every value arrives.
		service.fillDownRouteAsCurrentRoute();
		RoutePoint p = service.engineCurrentRoute.get(0);
		assertNotSame(original, p);
		for (Field f : RoutePoint.class.getFields())
			assertEquals(f.getName(), f.get(original), f.get(p));

		// Priority counts down first, then the delay, one per blocked pass, as executeEngine calls them
		boolean[] passes = new boolean[5];
		// The && means isDelayOver runs only once isPriorityReached is true. The expected array
		// reads as two blocked passes spent on priority 2 and one on delay 1, after which both
		// checks pass.
		for (int i = 0; i < passes.length; i++)
			passes[i] = service.isPriorityReached(p) && service.isDelayOver(p);
		assertArrayEquals(new boolean[] { false, false, false, true, true }, passes);

		// Each play of a point with repeats left re-arms it; the last one completes it
		for (int i = 0; i < 3; i++) {
			// With repeatTimes 2, plays 0 and 1 clear executed and queued again and stay
			// incomplete. Play 2 completes the point and leaves the flags set.
			p.played = p.executed = p.queued = true;
			assertEquals("play " + i, i == 2, p.isCompleted());
			assertEquals(i == 2, p.executed);
			assertEquals(i == 2, p.queued);
		}
		// With repeatForever set, the point is re-armed on every play and never completes.
		p.repeatForever = true;
		for (int i = 0; i < 3; i++) {
			p.played = p.executed = p.queued = true;
			assertFalse(p.isCompleted() || p.executed || p.queued);
		}
		// The loaded route keeps its countdowns for the next run
		assertEquals(2, original.priority);
		assertEquals(1, original.delay);
		assertEquals(2, original.repeatTimes);
		assertFalse(original.played || original.repeatForever);
	}
}
