package com.b.a;

import android.app.Application;

/**
 * Stand-in for an analytics SDK known only by its ProGuard name (com.b.a.f_2): set up with the
 * app key, channel and version, tagged with the user id. Nothing is collected or sent.
 */
public final class f_2 {
    private static volatile String appKey;
    private static volatile String channel;
    private static volatile String version;
    private static volatile String userId;

    private f_2() {
    }

    public static void a(Application application, String key) {
        appKey = key;
    }

    public static void b(String channelName) {
        channel = channelName;
    }

    public static void a(String appVersion) {
        version = appVersion;
    }

    public static void c(String user) {
        userId = user;
    }
}
