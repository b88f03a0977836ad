package io.agora.rtm;

/** Stand-in for the Agora RTM SDK (not served): an image message (never sent here). */
public class RtmImageMessage extends RtmMessage {
}
