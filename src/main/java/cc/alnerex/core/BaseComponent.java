package cc.alnerex.core;

import android.content.Context;

/**
 * A component of the app process that AppProcContext creates once and hands out by type
 * (getUICompMgr), e.g. the DialogManager.
 */
public abstract class BaseComponent extends ContextHolder {

    public enum ComponentType {
        DIALOG_MGR
    }

    protected BaseComponent(Context context) {
        super(context);
    }
}
