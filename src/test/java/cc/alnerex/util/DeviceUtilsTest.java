package cc.alnerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.telephony.TelephonyManager;

import cc.alnerex.core.BaseContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void givesTheCallingCodeOfTheSimCountryOrNullWithoutOne() {
        Context context = RuntimeEnvironment.getApplication();
        // DeviceUtils reads the application from BaseContext when it loads.
        BaseContext.setApplication(RuntimeEnvironment.getApplication());
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        Shadows.shadowOf(telephony).setSimCountryIso("");
        assertNull(DeviceUtils.getPhoneCountryCode(context));

        Shadows.shadowOf(telephony).setSimCountryIso("gb");
        assertEquals("GB", DeviceUtils.getSimCountry(context));
        assertEquals("+44", DeviceUtils.getPhoneCountryCode(context));
    }
}
