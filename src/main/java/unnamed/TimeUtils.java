/*
 * Static helpers that format Calendar and Date values with shared SimpleDateFormat instances and
 * turn times of day, durations and the device time zone into numbers. Formatting uses the default
 * locale and time zone, and the midnight and offset helpers read the current clock on each call.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * "hh" is the 12-hour clock with no AM/PM marker, so 14:05 formats as "02:05".
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
    private static SimpleDateFormat timeAmPmFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    public static SimpleDateFormat defaultFormat = new SimpleDateFormat();
    /**
     * "HH" is the 24-hour clock, so 14:05 stays 14:05 here.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    private final static SimpleDateFormat[] rfcFormats = new SimpleDateFormat[]{
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US),
            new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.US)};

    private final static SimpleDateFormat rfc822Format = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    public static String formatTime(Calendar c) {
        return timeFormat.format(c.getTime());
    }

    public static String formatTimeAmPm(Calendar c) {
        return timeAmPmFormat.format(c.getTime());
    }

    public static String formatDateTime(Calendar c) {
        return dateTimeFormat.format(c.getTime());
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static int secondsSinceMidnight() {
        // Milliseconds since local midnight divided by 1000, so at 01:30:15 this gives 5415.
        return (int) ((now() - startOfDayMillis()) / 1000L);
    }

    public static long startOfDayMillis() {
        Calendar today = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // clear resets the hour, minute, second and millisecond fields, so after the date is set
        // the calendar holds local midnight; without it, the current time of day would carry over.
        startDate.clear();
        startDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        return startDate.getTimeInMillis();
    }

    /**
     * Divides by 3600, so the argument is counted in seconds: 7384 gives 2.
     */
    public static int hoursOf(int totalMins) {
        return totalMins / 3600;
    }

    /**
     * Whole minutes left after whole hours: 7384 % 3600 = 184, and 184 / 60 = 3.
     */
    public static int minutesOf(int totalMins) {
        return (totalMins % 3600) / 60;
    }

    public static String formatDate(Date date, String format) {
        // applyPattern changes the shared public defaultFormat, which keeps this pattern after the
        // call.
        defaultFormat.applyPattern(format);
        return defaultFormat.format(date);
    }

    /**
     * Takes seconds and shows minutes within the hour and seconds, dropping whole hours: 3725
     * gives "02 : 05".
     */
    public static String formatDuration(int length) {
        int minute = length % 3600 / 60;
        int second = length % 60;
        return String.format("%02d : %02d", minute, second);
    }

    public static int timezoneOffsetHours() {
        TimeZone tz = TimeZone.getDefault();
        Calendar c = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(c.getTimeInMillis());
        // The offset for the current instant includes daylight saving, and integer division
        // truncates fractional offsets: a +5:30 zone (19,800,000 ms) gives 5.
        return offsetInMillis / (1000 * 60 * 60);
    }
}
