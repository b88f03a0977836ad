package cc.alnerex.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemConfigTest {

    @Test
    public void savedStateIsReadBackByTheNextInstance() {
        Context context = RuntimeEnvironment.getApplication();
        SystemConfig config = new SystemConfig(context);
        config.contactSync = true;
        config.retryCount = 2;
        config.token = "t1";
        config.save();

        SystemConfig again = new SystemConfig(context);
        assertTrue(again.contactSync);
        assertEquals(2, again.retryCount);
        assertEquals("t1", again.token);
    }
}
