package cc.alnerex.net.stats;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignalEstablishStatsTest {

    @Test
    public void aClosedEntryIsReportedWithItsSecondsElapsed() {
        SignalEstablishStats stats = new SignalEstablishStats(RuntimeEnvironment.getApplication());
        int lte = TelephonyManager.NETWORK_TYPE_LTE;
        for (long start = 1000000L; start < 1004000L; start += 1000L) {
            stats.startEntry(lte, start, (short) lte, (short) 2);
        }
        stats.finishEntry(lte, (short) 3, 1048500L);

        HashMap[] reports = stats.toReports(7);

        assertEquals((short) 45, reports[3].get("_e"));
        assertEquals((short) 3, reports[3].get("ec"));
    }
}
