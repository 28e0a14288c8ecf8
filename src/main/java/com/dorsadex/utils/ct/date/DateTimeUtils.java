/*
 * Static helpers for dates and durations. They parse text against a list of Joda patterns with a
 * US-locale retry and reformat the result through SimpleDateFormat. They also convert millisecond
 * durations to their largest whole unit, check time zone ids including GMT offset forms, shift
 * dates, and format seconds as hours, minutes and seconds. Every reformatDate overload goes
 * through parseDate, and figureOutMeasure builds on convertTimeToMeasuredTime.
 */
package com.dorsadex.utils.ct.date;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <dl>
 * <dt>Class Definition:
 * <dd>
 * <dl>
 * Utils to work with time & date
 * </dl>
 * </dl>
 */
public class DateTimeUtils {

    private static final Logger logger = LoggerFactory.getLogger(DateTimeUtils.class);

    public static final long MILLIS_PER_SECOND = 1000;
    public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    /**
     * Each constant builds on the one before, so a day is 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    /**
     * Used by parseDate both as the default year for patterns without a year and as the pivot year
     * for two-digit years.
     */
    public static final int CURRENT_YEAR = 2000;

    /**
     * When several patterns consume the whole input, Joda takes the earliest one in this order. So
     * "01/02/03" is read with MM/dd/yy as month 01, day 02, year 03, not with yy/MM/dd.
     */
    public static final List<String> DATE_FORMATS = Collections.unmodifiableList(Lists.newArrayList(
                    "MM/dd/yy",
                    "M/d/yy",
                    "M/d/yyyy",
                    "MM/dd/yyyy",
                    "MMM. d yy",
                    "MMM dd, yy",
                    "MMMMM dd, yy",
                    "MMM. dd, yy",
                    "MMM. dd yy",
                    "MMM. d, yy",
                    "MMM d yy",
                    "MMM-dd-yy",
                    "dd-MMM-yy",
                    "MMM d, yy",
                    "yyyy-MM-dd",
                    "MMM-dd-yyyy",
                    "dd-MMM-yyyy",
                    "MMMMM dd yyyy",
                    "MMMMM dd, yyyy",
                    "MMM. dd, yyyy",
                    "MMM. dd yyyy",
                    "MMM dd yyyy",
                    "MMM dd, yyyy",
                    "MMM. d, yyyy",
                    "MMM. d yyyy",
                    "MMM d, yyyy",
                    "MMM d yyyy",
                    "MMMMM d",
                    "MMM. d",
                    "MMM d",
                    "M/d",
                    "MM/dd",
                    "MM-dd",
                    "dd-MMM",
                    "MMM-dd",
                    "MMM dd",
                    "MMM. dd",
                    "MMMMM dd",
                    "MM.dd.yyyy",
                    "yy/MM/dd",
                    "yyyy/MM/dd",
                    "MMMM dd, yyyy"));

    private static final String GMT_ID = "GMT";
    private static final int GMT_ID_LENGTH = 3;
    private static final String SPEND_TIME_FORMAT = "%02d:%02d:%02d";

    private DateTimeUtils() {

    }

    /**
     * Returns the count of whole units only when the duration divides exactly, and 0 otherwise;
     * 7,200,000 ms gives 2 for Hours but 0 for Days. Null and 0 ms give 0 for every unit.
     */
    public static long convertTimeToMeasuredTime(Long msSecond, TimeMeasureEnum measure) {
        if (msSecond == null) {
            return 0L;
        }

        switch (measure) {
            case Days:
                return (msSecond % MILLIS_PER_DAY == 0) ? msSecond / MILLIS_PER_DAY : 0L;
            case Hours:
                return (msSecond % MILLIS_PER_HOUR == 0) ? msSecond / MILLIS_PER_HOUR : 0L;
            case Minutes:
                return (msSecond % MILLIS_PER_MINUTE == 0) ? msSecond / MILLIS_PER_MINUTE : 0L;
            case Seconds:
                return (msSecond % MILLIS_PER_SECOND == 0) ? msSecond / MILLIS_PER_SECOND : 0L;
        }
        return 0L;
    }

    /***
     * Method figuring out biggest measure (e.g. Days) which is available (e.g. not 0)
     * @param msSecond time in milliseconds
     * @return biggest measure that divides the time evenly, Seconds otherwise
     */
    public static TimeMeasureEnum figureOutMeasure(Long msSecond) {
        // Units are tried from largest to smallest, so the first non-zero result is the biggest
        // exact unit. For example, 90,000,000 ms is not a whole number of days but is 25 hours,
        // giving Hours.
        TimeMeasureEnum[] measures = {TimeMeasureEnum.Days, TimeMeasureEnum.Hours, TimeMeasureEnum.Minutes, TimeMeasureEnum.Seconds};

        for (TimeMeasureEnum m : measures) {
            long v = convertTimeToMeasuredTime(msSecond, m);
            if (v != 0L) {
                return m;
            }
        }
        // Reached for null, for 0, or for a value such as 1,500 ms that no unit divides.
        return TimeMeasureEnum.Seconds;
    }

    public static Date parseDate(String inputDate, List<String> inputDateFormats) {
        return parseDate(inputDate, inputDateFormats, CURRENT_YEAR);
    }

    public static Date parseDate(String inputDate, List<String> inputDateFormats, int currentYear) {
        List<DateTimeParser> dateParsers = new ArrayList<>();

        List<String> supportedFormats = inputDateFormats;

        if (supportedFormats == null) {
            supportedFormats = DATE_FORMATS;
        }

        for (String inputFormat : supportedFormats) {
            dateParsers.add(DateTimeFormat.forPattern(inputFormat).getParser());
        }

        Date parsedDate = null;
        DateTimeParser[] parserArray = dateParsers.toArray(new DateTimeParser[dateParsers.size()]);
        // The null printer makes the formatter parse-only, and the parser array is combined into
        // one parser that tries each pattern.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null, parserArray).toFormatter();

        // Dates without a year get 2000, and pivot 2000 places two-digit years in 1950-2049, so
        // "75" becomes 1975 and "05" becomes 2005.
        formatter = formatter.withDefaultYear(currentYear).withPivotYear(currentYear);
        try {
            // The whole input must be consumed, and month names are matched in the default locale.
            parsedDate = formatter.parseDateTime(inputDate).toDate();
        } catch (IllegalArgumentException e) {
            logger.warn("Failed to parse date {} with default locale", inputDate);
            // Retries with US month names; if this also fails, its IllegalArgumentException
            // reaches the caller.
            parsedDate = formatter.withLocale(Locale.US).parseDateTime(inputDate).toDate();
        }

        return parsedDate;
    }
    

    public static String reformatDate(String inputDate, List<String> inputDateFormats, String outputDateFormat) {
        Date parsedDate = parseDate(inputDate, inputDateFormats);

        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class, and the
        // output uses the default locale and time zone.
        return new SimpleDateFormat(outputDateFormat).format(parsedDate);
    }

    public static String reformatDate(String inputDate, String[] inputDateFormats, String outputDateFormat) {
        return reformatDate(inputDate, Arrays.asList(inputDateFormats), outputDateFormat);
    }

    public static String reformatDate(String inputDate, String outputDateFormat) {
        // The cast selects the List overload, and the null list makes parseDate use DATE_FORMATS.
        return reformatDate(inputDate, (List<String>) null, outputDateFormat);
    }

    public static boolean isValidTimeZone(String id) {
        // Checks for an exact, case-sensitive match with the JVM's zone ids first; otherwise
        // custom offsets such as "GMT+5:30" are checked.
        for (String tzId : TimeZone.getAvailableIDs()) {
            if (tzId.equals(id)) {
                return true;
            }
        }

        return parseCustomTimeZone(id) != null;
    }

    /**
     * Adds the days and then steps back one second, so midnight plus one day gives 23:59:59 of the
     * same day, in the default zone.
     */
    public static Date addDaysWithoutOneSecond(Date date, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, amount);
        c.add(Calendar.SECOND, -1);

        return c.getTime();
    }

    /**
     * Accepts "GMT" followed by a sign and then h, hh, hhmm, h:mm or hh:mm. The result is the JVM
     * default zone, so isValidTimeZone only looks at whether it is null.
     */
    private static TimeZone parseCustomTimeZone(String id) {
        if (id == null) {
            return null;
        }

        int length;
        // Validate GMT custom time zones
        if (((length = id.length()) < GMT_ID_LENGTH + 2) || (id.indexOf(GMT_ID) != 0)) {
            return null;
        }

        // The length check above guarantees a sign and at least one more character, as in "GMT+5"
        // (length 5).
        int index = GMT_ID_LENGTH;
        char sign = id.charAt(index++);
        if (sign != '-' && sign != '+') {
            return null;
        }

        int hours = 0;
        int num = 0;
        int countDelim = 0;
        int len = 0;
        while (index < length) {
            char c = id.charAt(index++);
            if (c == ':') {
                // only one delimiter is accepted
                if (countDelim > 0) {
                    return null;
                }
                // number of hours should be 1-2 digits
                if (len > 2) {
                    return null;
                }

                hours = num;

                countDelim++;
                num = 0;
                len = 0;
                continue;
            }
            if (c < '0' || c > '9') {
                return null;
            }
            num = num * 10 + (c - '0');
            len++;
        }

        if (index != length) {
            return null;
        }

        // Without a colon, one or two digits are hours and longer runs are split as hhmm.
        // "GMT+0530" gives hours 5 and minutes 30, while "GMT+12345" gives hours 123 and is
        // rejected below.
        if (countDelim == 0) {
            if (len <= 2) {
                // h or hh format
                hours = num;
                num = 0;
            } else {
                // hhmm format
                hours = num / 100;
                num %= 100;
            }
        } else {
            // handle minutes
            if (len != 2) {
                // Minutes after a colon need exactly two digits, so "GMT+5:3" and "GMT+5:" are
                // rejected.
                return null;
            }
        }

        // hours must fit the GMT offset range for the sign and minutes must be below 60
        if (((sign == '-') && (hours > 12)) ||
                ((sign == '+') && (hours > 14)) ||
                (num > 59)) {
            // For example "GMT-13" and "GMT+5:60" fail here, while "GMT+14" passes.
            return null;
        }

        return TimeZone.getDefault();
    }
    
    
    /**
     * Convert seconds to HH:MM:ss format
     * @param value value of seconds as double or long, or String
     * @return HH:MM:ss
     */
    public static String convertSecondsToTaskDuration(Object value) {
        if (value == null) {
            return "";
        }
        // Numbers are truncated by longValue, so 2.9 gives 2. Other objects are parsed from
        // toString, which throws NumberFormatException for non-integer text.
        long totalSeconds = value instanceof Number
                            ? ((Number) value).longValue()
                            : Long.valueOf(value.toString());
        // Hours do not wrap at 24: 90,065 s gives 25:01:05, and %02d widens to three digits past
        // 99 hours.
        int hours = (int) (totalSeconds / 3600);
        int remainingSeconds = (int) (totalSeconds % 3600);
        int minutes = remainingSeconds / 60;
        int seconds = remainingSeconds % 60;
        return String.format(SPEND_TIME_FORMAT, hours, minutes, seconds);
    }
}
