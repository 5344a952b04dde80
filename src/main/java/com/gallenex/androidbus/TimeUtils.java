/*
 * Holds static helpers shared across the app: one posts a callback to the main looper after a
 * delay, one formats a float with two decimals in the US locale, and the rest split colon-, slash-
 * or comma-separated text into ints. The time getters catch every parse error and return -1. The
 * date and list parsers let NumberFormatException or ArrayIndexOutOfBoundsException reach their
 * callers.
 */
package com.gallenex.androidbus;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Small helpers shared by the activities and the services: delayed callbacks on the main thread,
 * the distance and speed text, and the time and date fields of route points.
 */
public class TimeUtils {
    /**
     * Screen density, set by MainActivity at start.
     */
    public static float density = 1.0F;

    /**
     * Hook run once by scheduleCallback; it takes no arguments, so any data it needs must be
     * captured by the implementation.
     */
    public interface Callback {
        void onFinished();
    }

    // Runs the callback on the main thread after delayMs, so it may touch views and dialogs.
    public static void scheduleCallback(long delayMs, final Callback callback) {
        // A new Handler is made on each call and nothing keeps it, so a posted callback cannot be
        // removed through this helper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onFinished();
            }
        }, delayMs);
    }

    // Two decimals with a dot in every locale, e.g. 12.345 gives "12.35". The odometer text is
    // read back with Float.valueOf, so a comma must never appear.
    public static String formatDecimal(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    // The fields of a point time "HH:mm:ss"; -1 when the field cannot be read.
    public static int getHour(String time) {
        return getTimeField(time, 0);
    }

    public static int getMinute(String time) {
        return getTimeField(time, 1);
    }

    public static int getSecond(String time) {
        return getTimeField(time, 2);
    }

    private static int getTimeField(String time, int index) {
        try {
            // Split on ':' and take the field by position, so " 08: 05:30" gives hour 8 and minute
            // 5 after trim; a null time, too few fields or non-digits all end in the catch and
            // give -1.
            return Integer.parseInt(time.split(":")[index].trim());
        } catch (Exception e) {
            return -1;
        }
    }

    // The fields of a point date "dd/MM/yyyy". Bad text throws; the callers catch it and mark the
    // date unset.
    public static int getDay(String date) {
        // The field is picked by position alone, so single-digit days pass; a missing '/' throws
        // ArrayIndexOutOfBoundsException.
        return Integer.parseInt(date.split("/")[0].trim());
    }

    public static int getMonth(String date) {
        return Integer.parseInt(date.split("/")[1].trim());
    }

    public static int getYear(String date) {
        return Integer.parseInt(date.split("/")[2].trim());
    }

    // "1,15,28" gives {1, 15, 28}. Bad text throws; the callers catch it and use an empty list.
    public static int[] parseIntList(String text) {
        // String.split drops trailing empty parts, so "1,2," gives {1, 2}; an empty text still
        // yields one empty part, which throws NumberFormatException.
        String[] values = text.split(",");
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Integer.parseInt(values[i].trim());
        }
        return result;
    }
}
