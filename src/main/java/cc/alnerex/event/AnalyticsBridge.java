/*
 * Forwards session and event calls to the Umeng MobclickAgent when it is on the classpath. The
 * single shared instance looks up the four agent methods once. Each public method calls its method
 * only if the lookup found it, and it drops any access or invocation failure, so with no SDK every
 * call does nothing. Session calls use the caller's context, and event calls use the application
 * from BaseContext.
 */
package cc.alnerex.event;

import android.content.Context;

import cc.alnerex.core.BaseContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// calls the Umeng agent through reflection so the SDK stays optional
public class AnalyticsBridge {
    private static AnalyticsBridge instance = null;
    private Class<?> clazz;

    private Method onResumeMethod;
    private Method onPauseMethod;
    private Method onEventMethod;
    private Method onEventParamsMethod;

    /**
     * Lookups run in order and stop at the first failure. If the class is missing, all four stay
     * null. If onResume is missing, the two onEvent methods are still set while onResume and
     * onPause stay null.
     */
    private AnalyticsBridge() {
        try {
            clazz = Class.forName("com.umeng.analytics.MobclickAgent");
            onEventMethod = clazz.getDeclaredMethod("onEvent", Context.class, String.class);
            onEventParamsMethod = clazz.getDeclaredMethod("onEvent", Context.class, String.class, Map.class);
            onResumeMethod = clazz.getDeclaredMethod("onResume", Context.class);
            onPauseMethod = clazz.getDeclaredMethod("onPause", Context.class);
        } catch (ClassNotFoundException | NoSuchMethodException e) {}
    }


    /**
     * Synchronized so two threads cannot both create an instance on first use.
     */
    public synchronized static AnalyticsBridge getInstance() {
        if(instance == null)
            instance = new AnalyticsBridge();
        return instance;
    }

    public void resumeSession(Context context) {
        if(onResumeMethod != null) {
            try {
                onResumeMethod.invoke(clazz, context);

            } catch (IllegalAccessException | InvocationTargetException e) {}
        }
    }

    public void trackEvent(String eventName) {
        if(onEventMethod != null) {
            try {
                // Events report against BaseContext.getApplication() rather than a context passed
                // in by the caller.
                onEventMethod.invoke(clazz, BaseContext.getApplication(), eventName);
            } catch (IllegalAccessException | InvocationTargetException e) {}
        }
    }

    public void trackEventWithParams(String eventName, HashMap<String, String> params) {
        if(onEventParamsMethod != null) {
            try {
                onEventParamsMethod.invoke(clazz, BaseContext.getApplication(), eventName, params);
            } catch (IllegalAccessException | InvocationTargetException e) {}
        }
    }

    public void pauseSession(Context context) {
        if(onPauseMethod != null) {
            try {
                onPauseMethod.invoke(clazz, context);
            } catch (IllegalAccessException | InvocationTargetException e) {}
        }
    }
}
