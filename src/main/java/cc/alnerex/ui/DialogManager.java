/*
 * Component holding the single loading dialog shared across activities: showLoading creates or
 * reuses one LoadingDialogFragment and shows it non-cancelable, and dismissLoading closes it and
 * drops the reference.
 */
package cc.alnerex.ui;

import android.app.Activity;
import android.content.Context;

import cc.alnerex.core.BaseComponent;
import cc.alnerex.ui.cc.LoadingDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * manages the shared loading dialog.
 */
public class DialogManager extends BaseComponent {
    private static final Logger LOG = LoggerFactory.getLogger(DialogManager.class);

    public DialogManager(Context context) {
        super(context);
    }

    LoadingDialogFragment loadingDialog;

    public void dismissLoading() {
        if (null != loadingDialog && loadingDialog.isAdded()) {
            loadingDialog.dismissAllowingStateLoss();
        }
        // Cleared even when the fragment was not added, so the next showLoading builds a new one.
        loadingDialog = null;
    }

    public synchronized void showLoading(Activity caller) {
        if (null == caller) {
            throw new IllegalArgumentException("Can not show a dialog on a destroyed activity!");
        }

        // A fragment that is already added is left alone, while one that exists but is not added
        // is shown again.
        if (null == loadingDialog) {
            loadingDialog = LoadingDialogFragment.newInstance();
        } else if (loadingDialog.isAdded()) {
            return;
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show(caller.getFragmentManager(), "common_control_loading");
        // executePendingTransactions makes the fragment added at once, so an immediate second call
        // sees isAdded() as true and returns.
        caller.getFragmentManager().executePendingTransactions();
    }
}
