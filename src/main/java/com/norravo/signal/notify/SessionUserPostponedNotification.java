/*
 * Reads a session id, a uid and a period from JSON into a notice built with code 2012; getters
 * return each of the three.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionUserPostponedNotification extends Notice {

  @SerializedName(value = "sessionId")
  private String sessionId;

  @SerializedName(value = "uid")
  private int uid;

  @SerializedName(value = "period")
  private int period;

  public SessionUserPostponedNotification() {
    super(2012);
  }

  public int getPeriod() {
    return period;
  }

  public String getSessionId() {
    return sessionId;
  }

  public int getUid() {
    return uid;
  }

  @Override
  public String toString() {
    // Unlike the sibling notices, this prints only its own three fields and none from Notice.
    return "SessionUserPostponedNotification [uid=" + uid + ", sessionId="
            + sessionId + ", period=" + period + "]";
  }
}
