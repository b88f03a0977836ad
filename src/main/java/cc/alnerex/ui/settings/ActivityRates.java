/*
 * Shows the per-country rates from BkoutRateConfig in a vertical list, built once in onCreate when
 * the ticket is valid and the app thread exists; otherwise only a warning is logged.
 */
package cc.alnerex.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.account.BkoutRateConfig;
import cc.alnerex.ui.BaseBackendActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRates extends BaseBackendActivity {
    private static final Logger LOG = LoggerFactory.getLogger(ActivityRates.class);
    private RateAdapter rateAdapter;

    /**
     * Builds the RecyclerView and its adapter over config.rates; it has to run after
     * setContentView, because findViewById needs rates_list from the inflated layout.
     */
    private void onTriggered() {
        RecyclerView rateList = (RecyclerView) findViewById(R.id.rates_list);
        rateList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        BkoutRateConfig config = new BkoutRateConfig(this);

        rateAdapter = new RateAdapter(this, config.rates);

        rateList.setAdapter(rateAdapter);
    }

    public void onClickBack(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTicketValid() && getAppThread() != null) {
            setContentView(R.layout.activity_rates);

            onTriggered();
        } else {
            LOG.warn("onCreate " + !isTicketValid() + " " + getAppThread());
        }
    }

    /**
     * Hashing the simple class name gives every instance of this activity the same id.
     */
    @Override
    protected int getEventTypeId() {
        return ActivityRates.class.getSimpleName().hashCode();
    }
}
