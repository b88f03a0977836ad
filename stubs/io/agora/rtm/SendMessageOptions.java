package io.agora.rtm;

/** Stand-in for the Agora RTM SDK (not served): whether a message waits for an offline peer. */
public class SendMessageOptions {
    public boolean enableOfflineMessaging;
}
