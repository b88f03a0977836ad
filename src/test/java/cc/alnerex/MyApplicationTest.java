package cc.alnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startsAsTheManifestDeclaresAndReadsItsChannel() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals("qq", MyApplication.channel);
        assertEquals("alnerex_qq", MyApplication.appPrefix);
    }
}
