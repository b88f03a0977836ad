package cc.alnerex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBilling;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Billing as the products screen drives it. Nothing is paid: without the store setup fails and
 * every call but setup refuses; with it, a purchase flow ends as a silent user cancel (-1005).
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ErrorInfo2[] result = new ErrorInfo2[1];

    @After
    public void reset() {
        PlayBilling.setAvailable(false);
    }

    private IabHelper setUp() {
        IabHelper helper = new IabHelper(activity);
        helper.startSetup(r -> result[0] = r);
        return helper;
    }

    @Test
    public void withoutTheStoreSetupFailsAndNothingElseRuns() {
        IabHelper helper = setUp();
        assertTrue(result[0].isFailure());
        try {
            helper.launchPurchaseFlow(activity, "p100", 19388, (r, p) -> { }, "order");
            throw new AssertionError("purchase flow ran without setup");
        } catch (IabHelper.IabException e) {
            assertEquals(IabHelper.NOT_SET_UP, e.getError().getResponse());
        }
    }

    @Test
    public void inventoryHasStorePricesAndOwnedPurchasesAndAPurchaseEndsUnpaid() throws Exception {
        PlayBilling.setAvailable(true);
        PlayBilling.addProduct("p100", "$0.99");
        PlayBilling.addOwned("p100", "t1", "{\"productId\":\"p100\"}", "sig");
        IabHelper helper = setUp();
        assertTrue(result[0].isSuccess());

        final Inventory[] inventory = new Inventory[1];
        helper.queryInventoryAsync(true, Arrays.asList("p100", "p500"), null, (r, inv) -> inventory[0] = inv);
        for (int i = 0; i < 100 && inventory[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("$0.99", inventory[0].getSkuDetails("p100").getPrice());
        assertNull(inventory[0].getSkuDetails("p500"));
        assertEquals("sig", inventory[0].getPurchase("p100").getSignature());

        final Purchase[] bought = {inventory[0].getPurchase("p100")};
        helper.launchPurchaseFlow(activity, "p100", 19388, (r, p) -> { result[0] = r; bought[0] = p; }, "order");
        assertEquals(IabHelper.USER_CANCELLED, result[0].getResponse());
        assertNull(bought[0]);
        assertFalse(helper.handleActivityResult(19388, Activity.RESULT_OK, new Intent()));
    }
}
