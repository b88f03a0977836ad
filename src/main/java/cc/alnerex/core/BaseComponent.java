package cc.alnerex.core;

import android.content.Context;

/**
 * A process-wide component that keeps the application context, looked up by its type
 * (AppProcContext.getUICompMgr).
 */
public abstract class BaseComponent extends ContextHolder {
    public enum ComponentType {
        DIALOG_MGR
    }

    protected BaseComponent(Context context) {
        super(context);
    }
}
