package cc.alnerex.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void formatsDurationsWithHoursOnlyWhenThereAreAny() {
        assertEquals("1:02:03", TimeUtils.formatDuration(3723000));
        assertEquals("01:05", TimeUtils.formatDuration(65000));
    }

    @Test
    public void namesTodayAndYesterday() {
        long now = System.currentTimeMillis();
        assertEquals("Today", TimeUtils.formatRelativeDate(RuntimeEnvironment.getApplication(), now));
        assertEquals("Yesterday", TimeUtils.formatRelativeDate(RuntimeEnvironment.getApplication(),
                TimeUtils.startOfToday() - 1000));
    }

    @Test
    public void showsAfternoonMessageTimesOnTheTwelveHourClock() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 15);
        yesterday.set(Calendar.MINUTE, 30);
        assertEquals("Yesterday PM 3:30", TimeUtils.formatMessageTimestamp(yesterday.getTimeInMillis()));
    }
}
