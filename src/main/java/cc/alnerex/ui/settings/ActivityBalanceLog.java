/*
 * Lists the account's balance change records in a vertical RecyclerView. onCreate checks the
 * session, inflates the layout and calls checkTicketValid, which builds the adapter with the logs
 * list, requests the first page with -99 in every cursor argument and installs a swipe-refresh
 * handler. Each swipe requests more records using the "created" value of the last loaded entry,
 * appends what comes back to logs, notifies the adapter and scrolls a little. The logs list is the
 * state shared by the adapter setup and both response handlers, and entries are only ever appended
 * to it.
 */
package cc.alnerex.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.net.ApiClient;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.util.DensityUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 余额变动记录
 */
public class ActivityBalanceLog extends BaseBackendActivity {

    private static final Logger logger = LoggerFactory.getLogger(ActivityBalanceLog.class);
    private BalanceLogAdapter logAdapter;
    /**
     * Records in the order received; both response handlers append to it and nothing in this class
     * clears it.
     */
    private List<JSONObject> logs = new ArrayList<>();

    @Override
    protected int getEventTypeId() {
        return ActivityBalanceLog.class.getSimpleName().hashCode();
    }

    /**
     * 初始化列表并加载余额记录
     */
    private void checkTicketValid() {

        // 对列表设置参数
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.balance_log_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets this same list object, and each handler calls notifyDataSetChanged
        // after appending so the rows redraw.
        logAdapter = new BalanceLogAdapter(ActivityBalanceLog.this, logs);
        recyclerView.setAdapter(logAdapter);
        recyclerView.setVerticalScrollBarEnabled(true);

        // Both listeners of the first request dismiss this indicator, so it closes whether the
        // request succeeds, fails or returns unparsable JSON.
        showLoading();
        // The first load passes -99 for both long arguments and the int argument, the same value
        // onRefresh uses when the list is still empty.
        ApiClient.fetchBalanceChangeLog(
                getAccountId(),
                getSessionKey(),
                -99L,
                -99L,
                -99,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        logger.debug("getBalanceChangeLog " + jsonObj);
                        dismissLoading();

                        try {
                            boolean success = jsonObj.getBoolean("success");
                            // When success is false nothing is added and no message is shown; only
                            // a parse error or a network error shows the failure toast.
                            if (success) {
                                JSONArray log = jsonObj.getJSONArray("log");
                                for (int i = 0; i < log.length(); i++) {
                                    // Each element must be a JSON object, since it is cast to
                                    // JSONObject before being stored.
                                    JSONObject logItem = (JSONObject) log.get(i);
                                    logs.add(logItem);

                                }
                                logAdapter.notifyDataSetChanged();

                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                            showLongToast(getString(R.string.msg_fail_get_balance_log));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoading();
                        showLongToast(getString(R.string.msg_fail_get_balance_log));
                        logger.error("getBalanceChangeLog error " + error);

                    }
                }
        );

        final SwipyRefreshLayout swipeRefresh = (SwipyRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                try {

                    // With no entries it falls back to -99, as on first load; otherwise it passes
                    // the "created" value of the last entry, for example 500 when the list ends
                    // with an entry whose created is 500. getLong throws JSONException if that key
                    // is missing, which the outer catch handles, and no request is then made.
                    long latestId = logs.size() == 0 ? -99L : logs.get(logs.size() - 1).getLong("created");
                    logger.debug("onRefresh " + logs.size() + " " + latestId);

                    ApiClient.fetchBalanceChangeLog(
                            getAccountId(),
                            getSessionKey(),
                            latestId,
                            -99L,
                            -99,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObj) {
                                    logger.debug("getBalanceChangeLog " + jsonObj);
                                    try {
                                        boolean success = jsonObj.getBoolean("success");
                                        if (success) {

                                            JSONArray log = jsonObj.getJSONArray("log");
                                            // An empty page adds nothing and shows the
                                            // no-more-logs tip instead of notifying the adapter or
                                            // scrolling.
                                            if (log.length() != 0) {
                                                for (int i = 0; i < log.length(); i++) {
                                                    JSONObject logItem = (JSONObject) log.get(i);
                                                    logs.add(logItem);
                                                }
                                                logAdapter.notifyDataSetChanged();

                                                // 向下滚动一小段
                                                postToHandler(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Scrolls by 20 dp, converted to pixels for the
                                                        // screen density, queued through postToHandler
                                                        // rather than run directly inside the network
                                                        // callback.
                                                        recyclerView.smoothScrollBy(0, DensityUtil.dpToPx(ActivityBalanceLog.this, 20.0F));
                                                    }
                                                });
                                            } else {
                                                showLongToast(getString(R.string.tip_no_more_logs));
                                            }
                                        }
                                    } catch (final JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // The finally stops the refresh spinner after success, an
                                        // empty page, success false or a parse error; the error
                                        // listener below stops it for network failures.
                                        swipeRefresh.setRefreshing(false);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    logger.error("getBalanceChangeLog error " + error);
                                    // Unlike the first load, a failed refresh shows no toast and
                                    // only logs the error.
                                    swipeRefresh.setRefreshing(false);
                                }
                            }

                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }


    //点击后退按钮
    public void onClickBack(View v) {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without a valid ticket or app thread no layout is inflated and no request is sent.
        if (!this.isTicketValid() || this.getAppThread() == null) {
            logger.warn("onCreate " + (!isTicketValid()) + " "  + this.getAppThread());
            return;
        }

        setContentView(R.layout.activity_balance_log);
        // Must follow setContentView, since it looks up the list and the swipe layout in this
        // layout.
        checkTicketValid();
    }


}
