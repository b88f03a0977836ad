/*
 * Base class that stores a Context for its subclasses.
 */
package cc.alnerex.core;

import android.content.Context;

public abstract class ContextHolder {
    protected Context context;

    protected ContextHolder(Context context) {
        this.context = context;
    }
}
