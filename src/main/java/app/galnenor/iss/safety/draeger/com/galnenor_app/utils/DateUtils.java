/*
 * Parses, compares, shifts and formats dates held as yyyy-MM-dd strings, HH:mm or HH:mm:ss times
 * and java.util.Date values, and checks interval due dates against today. Many String methods
 * build a fresh SimpleDateFormat on each call, parse the input, then either compare epoch
 * milliseconds or hand off to a Date overload. On a ParseException they fall back to 0, false or
 * null instead of throwing. Comparisons with today use local midnight from getTodayWithoutTime,
 * while isWarning and isDateValid count whole days with Joda-Time from the current moment. The
 * class holds no fields, so calls share no state.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public abstract class DateUtils {

    /**
     * The private constructor on an abstract class stops instances from being created; every
     * member is static.
     */
    private DateUtils() {
    }

    /**
     * Returns the sign of comparing the two parsed dates: negative if date1 is earlier, 0 if they
     * are equal, positive if later. Both strings parse to local midnight, so only the day counts.
     * A string that cannot be parsed also yields 0, so that result looks the same as equal dates.
     */
    public static int compareDates(String date1, String date2) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date firstDate = dateFormat.parse(date1);
            Date secondDate = dateFormat.parse(date2);
            return firstDate.compareTo(secondDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A string for today parses to today's midnight, which is not strictly later, so only tomorrow
     * onward counts as future. Unparseable input gives false.
     */
    public static boolean isDateInFuture(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date toCompare = dateFormat.parse(date);
            return isDateInFuture(toCompare);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares against today's local midnight, so a Date with any time later today also counts as
     * future.
     */
    public static boolean isDateInFuture(Date date) {
        Date today = getTodayWithoutTime();
        return date.getTime() > today.getTime();
    }

    /**
     * Both sides parse to midnight, so this is a day-level <= check; a parse failure on either
     * side returns false.
     */
    public static boolean isDateBeforeOrEquals(String date, String toCompareString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date1 = dateFormat.parse(date);
            Date toCompare = dateFormat.parse(toCompareString);
            return date1.getTime() <= toCompare.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The same check with >=. Unparseable input also returns false, so false does not mean the
     * first date is earlier.
     */
    public static boolean isDateAfterOrEquals(String date, String toCompareString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date1 = dateFormat.parse(date);
            Date toCompare = dateFormat.parse(toCompareString);
            return date1.getTime() >= toCompare.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares parsed instants, so two strings count as equal when they name the same calendar
     * day.
     */
    public static boolean isDateEqual(String date, String toCompareString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date1 = dateFormat.parse(date);
            Date toCompare = dateFormat.parse(toCompareString);
            return date1.getTime() == toCompare.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Today itself counts, because a string for today parses to exactly today's midnight.
     * Unparseable input returns false.
     */
    public static boolean isDateBeforeOrEqualsToday(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date toCompare = dateFormat.parse(date);
            return isDateBeforeOrEqualsToday(toCompare);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A Date with any time after today's midnight, even earlier today, returns false.
     */
    public static boolean isDateBeforeOrEqualsToday(Date date) {
        Date today = getTodayWithoutTime();
        return date.getTime() <= today.getTime();
    }

    /**
     * Local midnight at the start of the current day in the default time zone: hour set to 0, and
     * minute, second and millisecond cleared.
     */
    private static Date getTodayWithoutTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar.getTime();
    }

    /**
     * Adds the days first, then the months. Calendar clamps the day when the target month is
     * shorter, so day 31 plus one month ends on that month's last day. With lastDayOfMonth equal
     * to 1 the result then moves to the last day of its month; any other value keeps the computed
     * day. Returns null if the input cannot be parsed.
     */
    public static String increaseDate(String date, int daysCount, int monthsCount, int lastDayOfMonth) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date transformedDate = null;
        try {
            transformedDate = dateFormat.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(transformedDate);
            calendar.add(Calendar.DAY_OF_MONTH, daysCount);
            calendar.add(Calendar.MONTH, monthsCount);
            if (lastDayOfMonth == 1) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            transformedDate = calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return dateFormat.format(transformedDate);
    }

    /**
     * Adds days, then months, then years, and formats the result as yyyy-MM-dd, so the time of day
     * is dropped only in the output text.
     */
    public static String increaseDate(Date date, int daysCount, int monthsCount, int yearsCount) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, daysCount);
        calendar.add(Calendar.MONTH, monthsCount);
        calendar.add(Calendar.YEAR, yearsCount);
        return dateFormat.format(calendar.getTime());
    }

    public static String getTodayDateString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Uses 24-hour HH, so afternoon times read 13 to 23.
     */
    public static String getTodayTimeString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getDateString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    public static String getTimeString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Moves to 31 December of the same year and keeps the time of day from the input.
     */
    public static Date getLastDayOfYearFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        return calendar.getTime();
    }

    /**
     * Subtracts the birth year from the current year, then takes one off if this year's birthday
     * has not yet come by month and day. Example: born on day 15 of month 6 and checked on day 10
     * of month 6 gives the year difference minus one.
     */
    public static int getAgeFromBirthDate(Date birthDate) {

        Calendar mDateOfBirth = Calendar.getInstance();
        mDateOfBirth.setTimeInMillis(birthDate.getTime());

        Calendar mDateNow = Calendar.getInstance();
        mDateNow.setTimeInMillis(System.currentTimeMillis());

        int age = mDateNow.get(Calendar.YEAR) - mDateOfBirth.get(Calendar.YEAR);

        if (mDateNow.get(Calendar.MONTH) < mDateOfBirth.get(Calendar.MONTH)) age--;
        else if (mDateNow.get(Calendar.MONTH) == mDateOfBirth.get(Calendar.MONTH)
                && mDateNow.get(Calendar.DAY_OF_MONTH) < mDateOfBirth.get(Calendar.DAY_OF_MONTH)) age--;

        return age;
    }

    /**
     * Gives the correct formatting for any regional settings in Android
     */
    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * Returns true only when the stored date, after DateConverter.extractDateFromDbDate, lies
     * after today. A null value, a date on or before today, or any exception during extraction or
     * comparison gives false.
     */
    public static boolean checkInterval(String interval_last) {

        if (interval_last != null) {
            boolean isBeforeOrEqualsToday = false;

            try {
                isBeforeOrEqualsToday = isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(interval_last));
            } catch (Exception ex) {
                return false;
            }

            if (isBeforeOrEqualsToday) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-lenient parsing rejects impossible values, such as day 31 in a 30-day month or month 13,
     * instead of rolling them over.
     */
    public static boolean isValidDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        simpleDateFormat.setLenient(false);
        try {
            simpleDateFormat.parse(date);
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    /**
     * The same strict check for 24-hour HH:mm, so 24:00 or 12:60 fails.
     */
    public static boolean isValidTime(String time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        simpleDateFormat.setLenient(false);
        try {
            simpleDateFormat.parse(time);
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    /**
     * The whole string must be exactly four digits. There is no range check, so 0000 passes.
     */
    public static boolean isValidYear(String year) {
        return Pattern.matches("\\d{4}", year);
    }

    /**
     * Returns lastDate when lastTime is strictly earlier than nextTime. When the times are equal
     * or nextTime is earlier, it returns the following day; for example, 22:00 then 06:00 gives
     * lastDate plus one day. Returns null if any argument is null or a time cannot be parsed.
     */
    public static String getEndDate(String lastDate, String lastTime, String nextTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        if (lastDate != null && lastTime != null && nextTime != null) {
            try {
                Date lastTimeDate = simpleDateFormat.parse(lastTime);
                Date nextTimeDate = simpleDateFormat.parse(nextTime);

                if (lastTimeDate.before(nextTimeDate)) {
                    return lastDate;
                } else {
                    // The String overload's third argument is lastDayOfMonth, so 0 here only adds
                    // one day.
                    return DateUtils.increaseDate(lastDate, 1, 0, 0);
                }

            } catch (ParseException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Empty dates and already overdue ones (see isBadInterval) return false. Otherwise the whole
     * days from now to the date are compared with warningDays, which defaults to 0. Example:
     * warningDays "7" and a count of 3 whole days gives 3 < 7, so true. A non-numeric
     * warningDaysStr makes Integer.parseInt throw.
     */
    public static boolean isWarning(String date, String warningDaysStr) {
        if (date == null || date.isEmpty()) {
            return false;
        }
        if (isBadInterval(date)) {
            return false;
        }

        LocalDate now = LocalDate.now();
        DateTime dateTimeNext = new DateTime(date);

        int warningDays = 0;

        if (warningDaysStr != null && !warningDaysStr.isEmpty()) {
            warningDays = Integer.parseInt(warningDaysStr);
        }
        // Counting starts at the current time, not midnight, so a date three calendar days ahead
        // gives 2 whole days once any part of today has passed.
        DateTime dateTimeNow = now.toDateTimeAtCurrentTime();
        int daysBetween = Days.daysBetween(dateTimeNow, dateTimeNext).getDays();

        if (daysBetween < warningDays) {
            return true;
        }

        return false;
    }

    /**
     * True when the date is at most daysBeforeBad whole days ahead of now. Past dates give
     * negative counts, so they also pass when daysBeforeBad is zero or more. Null or empty input
     * gives false.
     */
    public static boolean isDateValid(String dateToValidate, int daysBeforeBad) {
        if (dateToValidate == null || dateToValidate.isEmpty()) {
            return false;
        }
        LocalDate now = LocalDate.now();
        DateTime dateTimeNext = new DateTime(dateToValidate);
        DateTime dateTimeNow = now.toDateTimeAtCurrentTime();
        int daysBetween = Days.daysBetween(dateTimeNow, dateTimeNext).getDays();

        if (daysBetween <= daysBeforeBad) {
            return true;
        }

        return false;
    }

    /**
     * Parses the date to local midnight and compares it with the current moment, so a date is
     * overdue once its day has begun; today's date already counts, because now is past its
     * midnight. Null, empty or unparseable input gives false.
     */
    public static boolean isBadInterval(String dateToValidate) {
        if (dateToValidate == null || dateToValidate.isEmpty()) {
            return false;
        } else {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = formatter.parse(dateToValidate);
                Date now = new Date();

                int c = now.compareTo(date);
                if (c > 0) {
                    return true;
                }

            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }
}
