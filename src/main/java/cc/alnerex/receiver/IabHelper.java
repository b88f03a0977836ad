package cc.alnerex.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayBilling;

import java.util.List;
import java.util.Map;

/**
 * Google Play in-app billing for ActivityProducts: setup, inventory query, purchase flow and
 * consumption. Results reach the listeners on the main thread.
 */
public class IabHelper {
    /** Helper codes, negative so they never clash with the service's own. */
    public static final int USER_CANCELLED = -1005;
    public static final int NOT_SET_UP = -1008;
    public static final int BAD_RESPONSE = -1002;

    private static final String TAG = "IabHelper";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean setupDone;
    private boolean disposed;
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(SetupFinishedListener listener) {
        int response = PlayBilling.isBillingSupported(context.getPackageName());
        setupDone = response == PlayBilling.OK;
        log("setup: " + response);
        listener.onIabSetupFinished(new ErrorInfo2(response, setupDone ? "Setup successful." : "Billing unavailable."));
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabException {
        checkSetup();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                String pkg = context.getPackageName();
                for (String[] p : PlayBilling.getPurchases(pkg)) {
                    inventory.addPurchase(new Purchase(p[0], p[1], p[2], p[3]));
                }
                if (querySkuDetails && moreItemSkus != null) {
                    for (Map.Entry<String, String> e : PlayBilling.getSkuDetails(pkg, moreItemSkus).entrySet()) {
                        inventory.addSkuDetails(new SkuDetails(e.getKey(), e.getValue()));
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(new ErrorInfo2(0, "Inventory refresh successful."), inventory);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String payload) throws IabException {
        checkSetup();
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        int response = PlayBilling.buy(context.getPackageName(), sku, payload);
        if (response != PlayBilling.OK) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(response == PlayBilling.USER_CANCELED
                    ? new ErrorInfo2(USER_CANCELLED, "User canceled.")
                    : new ErrorInfo2(response, "Unable to buy item."), null);
        }
    }

    /**
     * Takes the result of the store's purchase screen; false when it belongs to another request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        int response = data == null ? BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        String signedData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode == Activity.RESULT_OK && response == PlayBilling.OK && signedData != null) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(signedData);
                listener.onIabPurchaseFinished(new ErrorInfo2(0, "Success"), new Purchase(json.getString("productId"),
                        json.getString("purchaseToken"), signedData, data.getStringExtra("INAPP_DATA_SIGNATURE")));
            } catch (org.json.JSONException e) {
                listener.onIabPurchaseFinished(new ErrorInfo2(BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new ErrorInfo2(USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new ErrorInfo2(response == 0 ? BAD_RESPONSE : response, "Purchase failed."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) throws IabException {
        checkSetup();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int response = PlayBilling.consume(context.getPackageName(), purchase.getToken());
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, new ErrorInfo2(response,
                                response == 0 ? "Successful consume of sku " + purchase.getSku() : "Error consuming."));
                    }
                });
            }
        }, "iab-consume").start();
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        purchaseListener = null;
    }

    private void checkSetup() throws IabException {
        if (!setupDone) throw new IabException(NOT_SET_UP, "IAB helper is not set up.");
    }

    private void post(Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) r.run();
            }
        });
    }

    private void log(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    public static class IabException extends ErrorException {
        public IabException(int code, String message) {
            super(code, message);
        }
    }

    public interface SetupFinishedListener {
        void onIabSetupFinished(ErrorInfo2 result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(ErrorInfo2 result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(ErrorInfo2 result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, ErrorInfo2 result);
    }
}
