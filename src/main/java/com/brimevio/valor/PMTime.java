/*
 * Static helpers that parse server and chat date strings, format dates and durations, and measure
 * the time left until a date. timeDelta is shared state added to the device clock by currentTime,
 * secondsLeft and timeLeft, so all three use the same adjusted now. Formatting uses GMT and the US
 * locale, except dateFromServer, which takes the zone from the string.
 */
package com.brimevio.valor;

import com.brimevio.valor_utils.Translator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PMTime {

    /**
     * Millisecond offset added to System.currentTimeMillis; zero leaves the device clock as is.
     */
    public static long timeDelta = 0;

    public static String getChatTimestampForDate(Date date) {
        SimpleDateFormat gmtDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return gmtDateFormat.format(date);
    }

    public static Date dateFromChatServer(String dateString) {
    	// UTC is swapped for GMT before parsing against the z pattern; a null string skips parsing
    	// and returns null.
    	if (dateString != null) dateString = dateString.replace("UTC", "GMT");
        SimpleDateFormat gmtDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date date = null;
        if (dateString != null) {
            try {
                date = gmtDateFormat.parse(dateString);
            } catch (ParseException e) {
                // Unparseable input is logged and returns null, the same result as a null string.
                e.printStackTrace();
                return null;
            }
        }
        return date;
    }

    /**
     * Parses a date string from the server.
     */
    public static Date dateFromServer(String dateString) {
        // No zone is set here; the trailing z field of the string supplies it.
        SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
        Date date = null;
        if (dateString != null) {
            try {
                date = gmtDateFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return date;
    }

    public static long millisecondsFromInterval(String interval) {
        // Fields are read right to left as seconds, minutes and hours: "1:02:03" gives 3*1000 +
        // 2*60000 + 1*3600000 = 3723000. A non-numeric field throws NumberFormatException.
        String[] intervals = interval.split(":");
        long multi = 1000;
        long value = 0;
        for (int i=intervals.length-1;i>=0;i--) {
            int intValue = Integer.parseInt(intervals[i]);
            value += (intValue * multi);
            multi *= 60;
        }
        return value;
    }

    public static String daysAndDigitalFromTime(long time) {
        int milisecondsInDay = 1000 * 60 * 60 * 24;
        // Whole days are split off first and the remainder is formatted; 90061000 ms gives 1 day
        // and "01:01:01".
        int num_days = (int)(time / milisecondsInDay);
        time = time % milisecondsInDay;
        String digital = digitalFromTime(time);
        return String.format(Translator.translate("days_num"),num_days) + " " + digital;
    }

    public static String digitalFromTime(long time) {
        // Hours are not wrapped at 24, so 100 hours prints as "100:00:00"; each field under 10
        // gets a leading zero.
        int hours = (int)Math.floor((double)time / (1000 * 60 * 60));
        // hours * 60 * 60 seconds * miliseconds
        time = time - (long)((double)hours * 60 * 60 * 1000);
        int mins = (int)Math.floor((double)time / (1000 * 60));
        time = time - (long)((double)mins * 60 * 1000);
        int sec = (int)Math.floor((double)time / 1000);
        int[] list = new int[] {
                hours, mins, sec
        };
        String retVal = "";
        for (int i=0;i<list.length;i++) {
            if (retVal.length() > 0) retVal += ":";
            if (list[i] < 10) {
                retVal += "0";
            }
            retVal += Integer.toString(list[i]);
        }
        return retVal;
    }

    public static String getDateFromDate(Date date) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = timeFormat.format(date);
        return time;
    }

    public static String getTimeFromDate(Date date) {
    	return getTimeFromDate(date, "HH:mm");
    }

    public static String getTimeFromDate(Date date, String format) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(format, Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = timeFormat.format(date);
        return time;
    }

    public static long secondsLeft(Date date) {
        long currentTime = System.currentTimeMillis() + timeDelta;
        long miliseconds = date.getTime() - currentTime;
        long secondsLeft = miliseconds / 1000;
        return secondsLeft;
    }

    public static Date currentTime() {
        return new Date(System.currentTimeMillis() + timeDelta);
    }

    public static String timeLeft(Date date) {
        String timeString = "";
        long currentTime = System.currentTimeMillis() + timeDelta;
        long miliseconds = date.getTime() - currentTime;
        long secondsLeft = miliseconds / 1000;
        long days = secondsLeft / (3600 * 24);
        long hours = secondsLeft / 3600;
        long minutes = secondsLeft / 60;
        // Only the days branch rounds, so 36 hours reads "2 days left" while 90 minutes reads "1
        // hours left"; a past date falls through to the seconds branch with a negative count.
        if (days > 0) {
            timeString = String.format("%d days left", Math.round((double)secondsLeft / (3600 * 24)));
        }
        else if (hours > 0) {
            timeString = String.format("%d hours left", hours);
        }
        else if (minutes >0) {
            timeString = String.format("%d minutes left", minutes);
        }
        else {
            timeString = String.format("%d seconds left", secondsLeft);
        }

        return timeString;
    }

    public static String availableIn(Date date) {
        // Next midnight GMT, one day ahead of now; this uses the device clock without timeDelta.
        Calendar currentDayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        currentDayCal.add(Calendar.DAY_OF_YEAR, 1);
        currentDayCal.set(Calendar.HOUR_OF_DAY, 0);
        currentDayCal.set(Calendar.MINUTE, 0);
        currentDayCal.set(Calendar.SECOND, 0);
        currentDayCal.set(Calendar.MILLISECOND, 0);

        Calendar compareCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        compareCal.setTime(date);
        // Dates before that midnight are labelled today and later ones tomorrow, followed by the
        // GMT time.
        String availableText = compareCal.compareTo(currentDayCal) < 0 ? Translator.translate("general_today") : Translator.translate("general_tomorrow");
        return String.format("%s at %s", availableText, PMTime.getTimeFromDate(date, "HH:mm:ss"));
    }
}
