/*
 * Computes local midnight boundaries with Calendar and uses them to turn epoch-millisecond
 * timestamps into short display strings. formatRelativeDate and formatMessageTimestamp compare a
 * time against these boundaries, checking the most recent one first. Each formatter builds a new
 * SimpleDateFormat on every call.
 */
package cc.alnerex.util;

import android.content.Context;
import android.os.SystemClock;

import cc.alnerex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUtils {
	private static final Logger logger = LoggerFactory.getLogger(TimeUtils.class);

	public static long now() {
		// Milliseconds since January 1, 1970
		return System.currentTimeMillis();
	}
	
    public static String formatDateTime(long time) {
		return (new SimpleDateFormat("yyyy/MM/dd   H:mm")).format(new Date(time));		
	}

	public static String formatRelativeDate(Context context, long time) {
        long today = startOfToday();
        // The comparison is strict, so a time of exactly midnight today falls through to the
        // yesterday label.
        if (time > today) {
            return context.getString(R.string.label_today);
        }
        long yesterday = startOfYesterday();
        if (time > yesterday) {
            return context.getString(R.string.label_yesterday);
        }
        return (new SimpleDateFormat("MM / d")).format(new Date(time));
	}
	
	public static String formatDuration(long time) {
		long remainder = time;
		// Sub-second parts are dropped: 3725000 gives 1:02:05, while 65000 omits the hour and
		// gives 01:05.
		int hours = (int) (remainder / (1000 * 60 * 60));
		remainder = remainder % (1000 * 60 * 60);
		int minutes = (int) (remainder / (1000 * 60));
		remainder = remainder % (1000 * 60);
		int seconds = (int) (remainder / 1000);
		String result = "";
		if (hours > 0) {
			result = hours + ":";
		}
		result += (minutes < 10 ? "0" : "") + minutes + ":";
		result += (seconds < 10 ? "0" : "") + seconds;
		return result;
	}

	public static String formatMessageTimestamp(long time) {
		long today = startOfToday();
		long yesterday = startOfYesterday();
		long thisWeek = startOfWeek();
		logger.debug("getMessageTimestamp " + time + " " + today + " " + yesterday + " " + thisWeek);
		// Checks run from the newest boundary to the oldest, so a time from today never reaches
		// the weekday format.
		if (time > today) {
			return (new SimpleDateFormat("a h:mm")).format(new Date(time));
		}
		
		if (time > yesterday) {
			return "Yesterday " + (new SimpleDateFormat("a h:mm")).format(new Date(time));
		}
		
		if (time > thisWeek) {
			return (new SimpleDateFormat("EEE, h:mm a")).format(new Date(time));
		}
				
		return (new SimpleDateFormat("MM/dd, h:mm a")).format(new Date(time));
	}
	
	public static long startOfWeek() {
		long today = startOfToday();
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK counts Sunday as 1, so on Sunday this returns today's midnight, and on
		// Wednesday (4) it steps back three 24-hour days.
		return today - (now.get(Calendar.DAY_OF_WEEK) - 1) * 86400000L;
	}
	
	public static long startOfToday() {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	public static long startOfYesterday() {
		long today = startOfToday();
		return today - 86400000L;
	}

    public static long bootTimeMillis() {
        // elapsedRealtime counts milliseconds since boot, including sleep, so subtracting it from
        // wall-clock time gives the wall-clock moment of boot.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

}
