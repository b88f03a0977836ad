package io.agora.rtm;

/** Stand-in for the Agora RTM SDK (not served): a file message (never sent here). */
public class RtmFileMessage extends RtmMessage {
}
