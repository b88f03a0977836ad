package com.xiaomi.mipush.sdk;

/** Stand-in for the Xiaomi MiPush SDK (not served): the result of a command such as "register". */
public class MiPushCommandMessage {
    private String command;
    private long resultCode;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public void setResultCode(long resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{" + command + ", " + resultCode + "}";
    }
}
