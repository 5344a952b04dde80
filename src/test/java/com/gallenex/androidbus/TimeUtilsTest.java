/*
 * Checks TimeUtils under Robolectric: one test runs the text helpers over odometer values,
 * "HH:mm:ss" times, "dd/MM/yyyy" dates and comma-separated number lists, and the other checks that
 * scheduleCallback fires its callback on the main looper only after the full delay. The first test
 * sets the default locale to German and restores the saved one in a finally block, so a failed
 * assertion cannot leave that locale set for later tests.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TimeUtils: the text rules the engine's point times, dates, lists and odometer rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

	@Test
	public void parsesAndFormatsPointFields() {
		// The odometer text is read back with Float.valueOf: a dot and two decimals in a comma locale
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("12.35", TimeUtils.formatDecimal(12.346F));
			// Both decimals are kept even when the second is zero, and no grouping separator
			// appears in 1234.
			assertEquals("1234.50", TimeUtils.formatDecimal(1234.5F));
			assertEquals(1234.5F, Float.valueOf(TimeUtils.formatDecimal(1234.5F)), 0F);
		} finally {
			Locale.setDefault(saved);
		}
		// Time "HH:mm:ss": each field, -1 when unreadable (the callers do not catch)
		assertEquals(7, TimeUtils.getHour("07:45:30"));
		assertEquals(45, TimeUtils.getMinute("07:45:30"));
		assertEquals(30, TimeUtils.getSecond("07:45:30"));
		// With only two fields there is no seconds field, so the result is -1 rather than an
		// exception.
		assertEquals(-1, TimeUtils.getSecond("07:45"));
		assertEquals(-1, TimeUtils.getHour("xx:45:30"));
		assertEquals(-1, TimeUtils.getMinute(null));
		// Date "dd/MM/yyyy" and lists "1,15,28": bad text throws (the callers catch it)
		assertEquals(31, TimeUtils.getDay("31/12/2024"));
		assertEquals(12, TimeUtils.getMonth("31/12/2024"));
		assertEquals(2024, TimeUtils.getYear("31/12/2024"));
		assertArrayEquals(new int[] { 1, 15, 28 }, TimeUtils.parseIntList("1, 15,28"));
		assertThrows(Exception.class, () -> TimeUtils.getDay("aa/12/2024"));
		assertThrows(Exception.class, () -> TimeUtils.getMonth("31-12-2024"));
		assertThrows(Exception.class, () -> TimeUtils.getYear("31/12"));
		assertThrows(Exception.class, () -> TimeUtils.parseIntList("1,x,3"));
	}

	@Test
	public void scheduleCallbackRunsOnMainLooperAfterDelay() {
		// A one-slot array lets the anonymous callback record its thread, because captured locals
		// must be effectively final.
		final Thread[] ranOn = { null };
		TimeUtils.scheduleCallback(1500, new TimeUtils.Callback() {
			@Override
			public void onFinished() {
				ranOn[0] = Thread.currentThread();
			}
		});
		// Idling for 1499 ms leaves the callback pending; one more millisecond reaches the 1500 ms
		// mark and runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
		assertEquals(null, ranOn[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(Looper.getMainLooper().getThread(), ranOn[0]);
	}
}
