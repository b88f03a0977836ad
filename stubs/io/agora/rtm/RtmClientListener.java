package io.agora.rtm;

/** Stand-in for the Agora RTM SDK (not served): events of a logged-in client. */
public interface RtmClientListener {
    /** state is one of RtmClient.CONNECTION_STATE_*; reason tells why it changed. */
    void onConnectionStateChanged(int state, int reason);

    void onMessageReceived(RtmMessage message, String peerId);
}
