package io.agora.rtm;

/** Stand-in for the Agora RTM SDK (not served): a channel member (channels are not used). */
public class RtmChannelMember {
}
