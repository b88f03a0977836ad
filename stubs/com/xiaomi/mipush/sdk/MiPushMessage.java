package com.xiaomi.mipush.sdk;

/** Stand-in for the Xiaomi MiPush SDK (not served): a received push. */
public class MiPushMessage {
    private String content;
    private int notifyId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    @Override
    public String toString() {
        return "MiPushMessage{" + notifyId + ", " + content + "}";
    }
}
