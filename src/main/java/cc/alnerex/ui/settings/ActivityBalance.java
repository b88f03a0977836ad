/*
 * Shows the user's balance screen. On creation it checks the session, inflates the layout, fills
 * in the balance, the channel reward views and the back-button touch color, then subscribes to
 * event type 16 and sets up a ShareHelper. Incoming events of type 16 whose first argument is a
 * Message2 with code 36 re-read and redisplay the balance. Activity results and channel button
 * clicks are forwarded to the ShareHelper, and onDestroy releases it and unsubscribes. The click
 * methods open the balance log, rates and products screens.
 */
package cc.alnerex.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.Message2;
import cc.alnerex.emergency.RateTable;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ChannelRewardViews;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.ui.ShareHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class ActivityBalance
 * @brief 我的余额界面Activity
 */
public class ActivityBalance extends BaseBackendActivity {

    private static final Logger logger = LoggerFactory.getLogger(ActivityBalance.class);
    /**
     * Created only in onCreate after the session check passes; it stays null when onCreate returns
     * early, which is why each use checks for null first.
     */
    ShareHelper channelPresenter = null;

    @Override
    protected int getEventTypeId() {
        // Derives a fixed page id from the hash of the simple class name; String.hashCode is
        // specified, so the value is the same on every run.
        return ActivityBalance.class.getSimpleName().hashCode();
    }

    /**
     * 刷新余额显示
     */
    private void checkTicketValid() {

        TextView valueText = (TextView) findViewById(R.id.balance_value);
        double balance = RateTable.getRate();
        // Rounds to two decimals with HALF_UP for display; for example a rate of 2.125, which a
        // double holds exactly, becomes "2.13", and 7 becomes "7.00".
        valueText.setText(new BigDecimal(balance).setScale(2, RoundingMode.HALF_UP).toString());
    }

    private void updateAppThreadState() {
        View back = findViewById(R.id.back);
        back.setOnTouchListener(new ColorTouchListener(back, getColorRes(R.color.new_ui_color_pressed)));
    }

    /**
     * Must run after setContentView, because each step looks up views in the inflated layout and
     * findViewById would return null before it.
     */
    private void onTriggered() {
        checkTicketValid();

        ChannelRewardViews.updateChannelRewards(ActivityBalance.this);

        updateAppThreadState();
    }

    @Override
    public boolean dispatchEvent(int eventTypeId, int eventType, Object... args) {
        logger.debug("onEvent " + eventTypeId + " " + getEventTypeId() + " " + eventType + " " + args + " is activity finishing " + isFinishing());
        // When the base class reports the event as handled, this page does nothing further; the
        // method returns true on every path.
        if (super.dispatchEvent(eventTypeId, eventType, args)) {
            logger.warn("not for this page " + eventTypeId + " " + getEventTypeId());
            return true;
        }

        // Only type 16 events whose Message2 has code 36 refresh the balance, and not while the
        // activity is finishing; args[0] is cast without a check, so such events must carry a
        // Message2 first.
        if (eventType == 16 && !this.isFinishing() && ((Message2) args[0]).code == 36) {
            checkTicketValid();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Null when onCreate stopped before building the presenter, so results are then just
        // dropped.
        if (channelPresenter != null) {
            channelPresenter.handleActivityResult(requestCode, resultCode, data);
        }

    }

    public void onChannelClick(View v) {
        logger.info("onChannelClick " + v);
        if (channelPresenter != null) {
            channelPresenter.onChannelSelected(v.getId());
        }
    }

    /**
     * 点击后退按钮
     *
     * @param v 被点击的view
     */
    public void onClickBack(View v) {
        super.onBackPressed();
    }

    /**
     * 点击查看余额记录
     * @param v 被点击的view
     */
    public void onClickBalanceRecords(View v) {
        startActivity(new Intent(this, ActivityBalanceLog.class));
    }

    /**
     * 点击查看汇率
     * @param v 被点击的view
     */
    public void onClickExplainRate(View v) {
        startActivity(new Intent(this, ActivityRates.class));
    }

    /**
     * 点击购买
     * @param v 被点击的view
     */
    public void onClickPurchase(View v) {
        startActivity(new Intent(this, ActivityProducts.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without a valid ticket or app thread the activity stops here with no layout, no event
        // registration and no ShareHelper.
        if (!this.isTicketValid() || this.getAppThread() == null) {
            logger.warn("onCreate " + (!isTicketValid()) + " " + this.getAppThread());
            return;
        }

        setContentView(R.layout.activity_balance);
        onTriggered();

        // Registration is undone in onDestroy under the same session condition.
        registerEventCallback2(16);
        channelPresenter = new ShareHelper(ActivityBalance.this);
        channelPresenter.initShareSdks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats onCreate's condition so unregistering and release are skipped in the same case
        // where registration and setup never happened.
        if (!this.isTicketValid() || this.getAppThread() == null) {
            logger.warn("onDestroy " + (!isTicketValid()) + " " + this.getAppThread());
            return;
        }
        if (channelPresenter != null) {
            channelPresenter.release();
        }
        unregisterEventCallback2(16);
    }


}
