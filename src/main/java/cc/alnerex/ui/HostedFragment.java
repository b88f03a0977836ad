/*
 * Fragment base that reads the account id from its host activity, which must be a
 * BaseBackendActivity.
 */
package cc.alnerex.ui;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base class for fragment (sits within a parent activity)
 *
 */
public abstract class HostedFragment extends BaseFragment {
    private static final Logger LOG = LoggerFactory.getLogger(HostedFragment.class);

    protected final int getHostAccountId() {
        Activity activity = getHostActivity();
        // Returns 0 when detached or when the host is finishing; a host of any other type makes
        // the cast below throw.
        if  (activity == null || activity.isFinishing()) {
            LOG.warn("parent activity is finished");
            return 0;
        }
        return ((BaseBackendActivity) activity).getAccountId();
    }
}
