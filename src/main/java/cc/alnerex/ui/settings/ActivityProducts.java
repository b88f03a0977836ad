/*
 * Lists point packages and lets the user buy one either through in-app billing or through WeChat
 * Pay, adding the points to the local balance once the server confirms payment. onCreate builds
 * the list, starts the billing helper and fetches products; the shared products list is filled by
 * the fetch and pruned by the inventory query, which only starts when both have finished. A
 * billing buy goes server order, purchase flow, server validation, then consumption. A WeChat buy
 * goes server order, PayReq, then an order status query from onResume. onDestroy nulls iabHelper,
 * and the billing callbacks check it before acting.
 */
package cc.alnerex.ui.settings;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.ErrorMessages;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.receiver.CallbackReceiver;
import cc.alnerex.receiver.ErrorInfo2;
import cc.alnerex.receiver.IabHelper;
import cc.alnerex.receiver.Inventory;
import cc.alnerex.receiver.Purchase;
import cc.alnerex.receiver.SkuDetails;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.UiConstants;
import cc.alnerex.ui.cc.SimpleMenuDialogFragment;
import cc.alnerex.util.PhoneUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityProducts extends BaseBackendActivity
        implements CallbackReceiver.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(ActivityProducts.class);
    private ProductAdapter productAdapter;
    /**
     * The same list object is handed to productAdapter, so adding or removing entries here changes
     * the rows once notifyDataSetChanged runs; entries are the server's JSON and may gain an "iab"
     * price object.
     */
    private ArrayList<JSONObject> products = new ArrayList<>(5);
    /**
     * Set by the setup callback; queryInventory needs it true and at least one product loaded.
     */
    private boolean iabReady = false;
    /**
     * True only after a successful inventory query; picks the full channel menu or
     * R.array.purchase_channel_list_wo_gp.
     */
    private boolean subscriptionSupported = false;
    private IabHelper iabHelper;
    /**
     * Created and registered only after billing setup succeeds, so onDestroy unregisters it only
     * when it is non-null.
     */
    private CallbackReceiver purchaseReceiver;

    /**
     * Drops products the store returns no details for, attaches the store price under "iab" so
     * ProductAdapter shows it instead of the CNY price, and passes any purchase still in the
     * inventory to validatePurchase to be credited and consumed.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(ErrorInfo2 result, Inventory inventory) {
            LOG.info("Query inventory finished." + result);

            // A query that finishes after onDestroy nulled the helper stops here.
            if (iabHelper == null) return;

            // Set before the failure check, so a failed query hides the billing channel in the
            // product menu.
            subscriptionSupported = result.isSuccess();

            // Stop if the query failed
            if (result.isFailure()) return;

            // An explicit iterator lets entries be removed while looping; removing through the
            // list inside a for-each loop would throw ConcurrentModificationException.
            Iterator<JSONObject> i = products.iterator();

            // remove product we cannot support
            while (i.hasNext()) {
                JSONObject product = i.next();

                try {
                    String name = product.getString("name");

                    SkuDetails productDetails = inventory.getSkuDetails(name);

                    if (productDetails == null)
                        i.remove();
                    else
                        product.put("iab", new JSONObject().put("price", productDetails.getPrice()));

                    // A purchase still listed has not been consumed yet; this is how a purchase
                    // left unconsumed by an earlier run gets validated again.
                    Purchase purchase = inventory.getPurchase(name);
                    if (purchase != null) {
                        validatePurchase(purchase);
                    }
                } catch (JSONException e) {
                    // A product without "name" is logged and left in the list.
                    e.printStackTrace();
                }
            }

            productAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Only logs; the balance was already credited before consumeAsync was called.
     */
    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, ErrorInfo2 result) {
            LOG.info("consume purchase {} finished, result: {}", purchase, result);
        }
    };

    /**
     * Receives the outcome of the flow started in startGooglePurchase.
     */
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(ErrorInfo2 result, Purchase purchase) {
            LOG.info("onIabPurchaseFinished " + result + " " + purchase);

            // Success goes to server validation; a failure with response -1005 shows nothing, any
            // other failure shows the helper's message.
            if (result.isSuccess()) {
                validatePurchase(purchase);
            } else if (result.getResponse() != -1005) {
                // some error occurred
                presentDialog("confirm_iab_error", result.getMessage());
            }
        }
    };

    /**
     * Fetches the account's products, appends each to the shared list, refreshes the rows and then
     * tries queryInventory. A network error only shows a toast and logs.
     */
    private void loadProducts() {
        showLoading();

        ApiClient.fetchById(getAccountId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LOG.info("BKNET getProductList" + response);
                dismissLoading();

                try {
                    JSONArray items = response.getJSONArray("products");
                    JSONObject product;

                    for (int i = 0; i < items.length(); i++) {
                        product = (JSONObject) items.get(i);

                        products.add(product);
                    }

                    productAdapter.notifyDataSetChanged();

                    // This does nothing until billing setup has also succeeded; the setup callback
                    // calls it too, so whichever of the two finishes last starts the query.
                    queryInventory();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();

                showLongToast(getString(R.string.msg_fail_get_product_list));
                LOG.error("BKNET getProductList error " + error);
            }
        });
    }

    /**
     * Requests store details for every product name, handled by queryInventoryListener. It is
     * called from loadProducts, the setup callback and onTriggered; calls made before both
     * products and billing are ready simply return.
     */
    private void queryInventory() {
        if (products.size() > 0 && iabReady) {
            try {
                ArrayList<String> skus = new ArrayList<>();

                for (JSONObject product : products) {
                    skus.add(product.getString("name"));
                }

                // skus holds each product's "name", the same key the listener passes to
                // getSkuDetails and getPurchase.
                iabHelper.queryInventoryAsync(true, skus, null, queryInventoryListener);
            } catch (IabHelper.IabException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the list over the shared products; tapping a row opens a channel menu whose choice
     * starts a billing purchase or a WeChat order for that product.
     */
    private void setupProductList() {
        RecyclerView productList = (RecyclerView) findViewById(R.id.product_list);
        productList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        productAdapter = new ProductAdapter(this, products, new ProductAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(final JSONObject product) {
                SimpleMenuDialogFragment menu = new SimpleMenuDialogFragment();
                menu.setListener(new SimpleMenuDialogFragment.OnMenuSelectListener() {
                    @Override
                    public void onCancel2() {
                    }

                    @Override
                    public void onItemSelected(int which, String channel) {
                        try {
                            // The chosen text is compared with entries 0 and 1 of the full channel
                            // array rather than using which; text matching neither does nothing.
                            if (PhoneUtils.equalsNullSafe(channel, getResources().getStringArray(R.array.purchase_channel_list)[0])) {
                                startGooglePurchase(product);
                            } else if (PhoneUtils.equalsNullSafe(channel, getResources().getStringArray(R.array.purchase_channel_list)[1])) {
                                createWeChatOrder(product.getString("id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // After a failed or missing inventory query the menu uses the list and badge
                // without the billing channel.
                menu.showMenu(getSupportFragmentManager(), "show_purchase_channels",
                        subscriptionSupported ? R.array.purchase_channel_list : R.array.purchase_channel_list_wo_gp,
                        subscriptionSupported ? UiConstants.BADGE_ICONS : UiConstants.WECHAT_PAY_BADGE, true);
                trackDialog(menu);
            }
        });

        productList.setAdapter(productAdapter);
    }

    /**
     * Sends the purchase's signed data and signature to the server. Only a reply with success true
     * and status 0 adds the points and consumes the purchase; any other reply leaves it
     * unconsumed, so the next inventory query finds it and validates it again. A network error
     * shows the unknown-result dialog.
     */
    private void validatePurchase(final Purchase purchase) {
        showLoading();

        String signedData = purchase.getSignedData();
        String signature = purchase.getSignature();

        ApiClient.enqueueCallRequest(getAccountId(), getSessionKey(), signedData, signature,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LOG.info("BKNET validateGoogleIab response", response);
                        dismissLoading();

                        try {
                            if (response.getBoolean("success")) {
                                if (response.getInt("status") == 0) {
                                    // For example, points 50 adds 5000 to the stored balance.
                                    int points = response.getInt("points");

                                    // the balance is kept in hundredths of a point
                                    AccountStore.setBalance(AccountStore.getBalance() + points * 100);
                                    getAppThread().notifyUiSimple(0, 36);

                                    // Consuming after the balance update means a purchase is
                                    // consumed here only once it has been credited.
                                    iabHelper.consumeAsync(purchase, consumeListener);
                                }
                            }
                        } catch (IabHelper.IabException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();

                        LOG.error("BKNET validateGoogleIab error", error);

                        String body = getString(R.string.msg_purchase_unknown_result);

                        presentDialog("confirm_purchase_result", null, body, R.string.label_confirm, true, false, null);
                    }
                });
    }

    /**
     * Copies the server's order fields into a PayReq and hands it to the WeChat API. The loading
     * indicator from createWeChatOrder stays up when sendReq succeeds; it is dismissed here only
     * if sendReq returns false or a field is missing, otherwise onResume handles it when the user
     * returns.
     */
    private void startWeChatPay(JSONObject response) {
        final PayReq req = new PayReq();

        try {
            req.appId = response.getString("appid");
            req.partnerId = response.getString("partnerid");
            req.prepayId = response.getString("prepayid");
            req.packageValue = response.getString("pkg");
            req.nonceStr = response.getString("noncestr");
            req.timeStamp = response.getString("timestamp");
            req.sign = response.getString("sign");

            if (!getAppThread().wxApi.sendReq(req)) {
                showLongToast(getString(R.string.wechat_not_installed_tip));
                dismissLoading();
            }
        } catch (JSONException e) {
            dismissLoading();
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for an order, then launches the purchase flow for the product's "name" with
     * the returned tradeId; purchaseListener receives the result. A network error shows the
     * server's error message as a toast.
     */
    private void startGooglePurchase(final JSONObject product) {
        showLoading();

        try {
            String productId = product.getString("id");

            ApiClient.enqueueMessageRequest(getAccountId(), getSessionKey(), productId,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LOG.info("BKNET generateGoogleIabOrder", response);
                            dismissLoading();

                            try {
                                String orderId = response.getString("tradeId");
                                String name = product.getString("name");

                                // The flow's result arrives through onActivityResult, which
                                // forwards it to the helper.
                                iabHelper.launchPurchaseFlow(ActivityProducts.this, name, 19388, purchaseListener, orderId);
                            } catch (JSONException | IabHelper.IabException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LOG.error("BKNET generateGoogleIabOrder", error);
                            dismissLoading();

                            showLongToast(ErrorMessages.getErrorMessage(error, ActivityProducts.this));
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a CNY order for the product id. With success true the loading indicator is left for
     * startWeChatPay; false, a missing "success" or a network error just dismisses it.
     */
    private void createWeChatOrder(String productId) {
        showLoading();

        ApiClient.enqueueRegisterRequest(getAccountId(), getSessionKey(), productId, "CNY",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LOG.info("BKNET onResponse " + response);

                        try {
                            if (response.getBoolean("success")) {
                                startWeChatPay(response);
                            } else {
                                dismissLoading();
                            }
                        } catch (JSONException e) {
                            dismissLoading();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();

                        LOG.error("BKNET onErrorResponse " + error);
                    }
                });
    }

    /**
     * Checks a WeChat order after the user returns. SUCCESS adds points*100 and confirms;
     * SYSTEMERROR, USERPAYING, success false or a network error pass orderId to cacheString and
     * report an unknown result; any other status with success true leaves body null, so no dialog
     * appears.
     */
    private void queryWeChatOrder(final String orderId) {
        // ask the server for the WeChat order status
        ApiClient.enqueueStringRequest(getAccountId(), getSessionKey(), orderId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissLoading();

                        LOG.info("BKNET queryOrderWeChat onResponse " + response);

                        String body = null;

                        try {
                            if (response.getBoolean("success")) {
                                String status = response.getString("status");

                                if (PhoneUtils.equalsNullSafe(status, "SUCCESS")) {
                                    body = getString(R.string.msg_purchase_success);

                                    int points = response.getInt("points");

                                    AccountStore.setBalance(AccountStore.getBalance() + points * 100);
                                    getAppThread().notifyUiSimple(0, 36);
                                } else if (PhoneUtils.equalsNullSafe(status, "SYSTEMERROR") ||
                                        PhoneUtils.equalsNullSafe(status, "USERPAYING")) {
                                    body = getString(R.string.msg_purchase_unknown_result);
                                    cacheString(orderId);
                                }
                            } else {
                                body = getString(R.string.msg_purchase_unknown_result);
                                cacheString(orderId);
                            }

                            if (!PhoneUtils.isBlank(body))
                                presentDialog("confirm_purchase_result", null, body, R.string.label_confirm, true, false, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();

                        LOG.error("BKNET queryOrderWeChat onErrorResponse " + error);

                        cacheString(orderId);

                        String body = getString(R.string.msg_purchase_unknown_result);

                        presentDialog("confirm_purchase_result", null, body, R.string.label_confirm, true, false, null);
                    }
                });
    }

    /**
     * Creates the billing helper and starts its setup. On success it registers purchaseReceiver
     * for the PURCHASES_UPDATED broadcast, whose onTriggered re-runs queryInventory, and then
     * tries queryInventory itself. The adapter is refreshed whether setup succeeded or not.
     */
    public void checkTicketValid() {
        iabHelper = new IabHelper(this);
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(ErrorInfo2 result) {
                iabReady = result.isSuccess();

                // The helper is checked because onDestroy may have disposed it before setup
                // finished.
                if (iabReady && iabHelper != null) {
                    purchaseReceiver = new CallbackReceiver(ActivityProducts.this);
                    IntentFilter callbackFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, callbackFilter);

                    queryInventory();
                }

                productAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Callback of purchaseReceiver; re-querying lets the inventory listener validate any new
     * purchase.
     */
    @Override
    public void onTriggered() {
        queryInventory();
    }

    /**
     * With no helper the result is dropped without reaching super; otherwise super sees it only
     * when the helper does not handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.info("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (iabHelper == null) return;

        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    /**
     * setupProductList runs first because the callbacks started by checkTicketValid and
     * loadProducts both call productAdapter.notifyDataSetChanged. If the ticket is invalid or
     * there is no app thread, no layout is set and nothing starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTicketValid() && getAppThread() != null) {
            setContentView(R.layout.activity_products);

            setupProductList();

            checkTicketValid();

            loadProducts();
        } else {
            LOG.warn("onCreate " + !isTicketValid() + " " + getAppThread());
        }
    }

    /**
     * Nulling iabHelper after dispose makes later inventory and setup callbacks return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (purchaseReceiver != null)
            unregisterReceiver(purchaseReceiver);

        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * For a pending WeChat payment, queries its order once and clears both the id and the flag, so
     * a later resume does not repeat the query; a blank id only dismisses the loading indicator
     * left by startWeChatPay.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getAppThread() != null && getAppThread().wxPayPending) {
            String orderId = getAppThread().wxOrderId;

            if (!PhoneUtils.isBlank(orderId)) {
                queryWeChatOrder(orderId);

                getAppThread().wxOrderId = null;
            } else {
                dismissLoading();
            }

            getAppThread().wxPayPending = false;
        }
    }

    /**
     * Hashing the simple class name gives every instance of this activity the same id.
     */
    @Override
    protected int getEventTypeId() {
        return ActivityProducts.class.getSimpleName().hashCode();
    }
}
