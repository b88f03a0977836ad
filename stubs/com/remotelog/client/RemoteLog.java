package com.remotelog.client;

/**
 * Stand-in for the remote-log SDK (vendor unknown, not served): it only keeps the user id that
 * tags the logs; nothing is uploaded.
 */
public final class RemoteLog {

    private static volatile String userId;

    private RemoteLog() {}

    public static void setUserId(String id) {
        userId = id;
    }
}
