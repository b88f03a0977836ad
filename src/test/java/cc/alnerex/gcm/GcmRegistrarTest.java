package cc.alnerex.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrarTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void store(String regId, int appVersion) {
        GcmInfo info = new GcmInfo(context);
        info.regId = regId;
        info.appVersion = appVersion;
        info.save();
    }

    @Test
    public void registrationIdHoldsOnlyForTheVersionThatGotIt() {
        store("reg-1", 500);
        assertEquals("reg-1", GcmRegistrar.getRegistrationId(context));

        store("reg-1", 499);
        assertEquals("", GcmRegistrar.getRegistrationId(context));
    }

    @Test
    public void withoutPlayServicesNothingIsRegistered() {
        new GcmRegistrar(context).register(context);
        assertEquals("", GcmRegistrar.getRegistrationId(context));
    }
}
