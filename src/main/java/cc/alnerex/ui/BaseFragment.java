/*
 * Abstract base for framework (android.app) fragments that receive events through EventDispatcher.
 * Its dispatchEvent applies the same rule as BaseActivity, keyed on the subclass's getEventTypeId,
 * and getHostActivity returns the attached activity, which is null when the fragment is not
 * attached.
 */
package cc.alnerex.ui;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base class for fragment (sits within a parent activity)
 *
 */
public abstract class BaseFragment extends Fragment implements EventDispatcher {
    private static final Logger LOG = LoggerFactory.getLogger(BaseFragment.class);

    public final View findViewById2(View root, int childId) {
        return root.findViewById(childId);
    }

    @Override
    public boolean dispatchEvent(int objectId, int command, Object... args) {
        if (objectId == 0) {
            // accept everyone here
            return false;
        } else if (objectId != this.getEventTypeId()) {
            return true;
        }
        return false;
    }

    protected final Activity getHostActivity() {
        Activity activity = this.getActivity();
        return activity;
    }

    protected abstract int getEventTypeId();
}
