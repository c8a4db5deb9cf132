/*
 * Converts between the stored date form "yyyy-MM-dd", the stored time form "HH:mm", the device's
 * local display formats and Date objects. Display dates go through DateUtils.getDateFormat, and
 * times go through the platform time format for the context. Most methods return null for null or
 * unparsable input instead of throwing.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateConverter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DateConverter.class);

    private DateConverter() {
        // Utility class
        throw new IllegalStateException("Utility class");
    }

    public static String getLocalFormattedDate(String dbFormattedDate, Activity activity) {
        return getLocalFormattedDate(dbFormattedDate, activity.getApplicationContext());
    }

    public static String getLocalFormattedDate(String dbFormattedDate, Context context) {
        if (dbFormattedDate == null) return null;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; month 13 becomes January of the next year.
            SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dbFormat.parse(dbFormattedDate);
            return DateUtils.getDateFormat(context).format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDbFormattedDate(String localFormattedDate, Activity activity) {
        if (localFormattedDate == null) return null;

        Date date = null;
        try {
            // Parsing with a ParsePosition returns null instead of throwing and ignores text after
            // the match; a null date then fails in format, and the catch returns null.
            date = DateUtils.getDateFormat(activity.getApplicationContext()).parse(localFormattedDate, new ParsePosition(0));
            SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dbFormat.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDbFormattedDate(Date date) {
        if (date == null) return null;
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dbFormat.format(date);
    }

    public static String getDbFormattedTime(String localFormattedTime, Activity activity) {
        Date date = null;
        // There is no null guard on the input here, so callers must pass a string.
        date = DateFormat.getTimeFormat(activity.getApplicationContext()).parse(localFormattedTime, new ParsePosition(0));
        if (date == null) return null;
        // Output is 24-hour, so a local "2:30 PM" becomes "14:30".
        SimpleDateFormat dbFormat = new SimpleDateFormat("HH:mm");
        return dbFormat.format(date);
    }

    public static Date extractDateFromDbDate(String dDate) {
        if (dDate == null) return null;
        try {
            SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dbFormat.parse(dDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date extractTimeFromDbTime(String dbTime) {
        if (dbTime == null) return null;
        try {
            SimpleDateFormat dbTimeFormat = new SimpleDateFormat("HH:mm");
            // Only hours and minutes carry meaning in the result.
            return dbTimeFormat.parse(dbTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Replaces ${YYYY}, ${MM} and ${DD} in pattern with the stored date's year and its two-digit
     * month and day; for month 3 and day 7, "${MM}${DD}" becomes "0307". dbDate must parse,
     * because a null Date fails in format.
     */
    public static String decodePrefixDate(String pattern, String dbDate) {
        if (dbDate == null) return null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MM dd");
        Date date = extractDateFromDbDate(dbDate);
        return pattern.replace("${YYYY}", simpleDateFormat.format(date).split(" ")[0])
                .replace("${MM}", simpleDateFormat.format(date).split(" ")[1])
                .replace("${DD}", simpleDateFormat.format(date).split(" ")[2]);
    }

    public static String convertDateStringForTragezeiten(String dateString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        try {
            // Reorders "dd.MM.yyyy" input into the stored form, so day 07 and month 03 end as
            // "-03-07"; a parse failure is logged at warn level and gives null.
            return getDbFormattedDate(simpleDateFormat.parse(dateString));
        } catch (ParseException e) {
            LOGGER.warn(e.getMessage());
        }
        return null;
    }
}
