/*
 * Reads a session id and a uid from JSON into a notice built with code 2022, exposing only the
 * session id through a getter.
 */
package com.norravo.signal.notify;

import com.google.gson.annotations.SerializedName;
import com.chat.protocol.packet.Notice;

public class SessionUserReconnectedNotification extends Notice {

  @SerializedName(value = "sessionId")
  private String sessionId;

  @SerializedName(value = "uid")
  private int uid;

  public SessionUserReconnectedNotification() {
    super(2022);
  }

  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String toString() {
    // The uid is shown under the label pid, as in the dropped notice.
    return "SessionUserReconnectedNotification [id=" + id + ", timestamp="
            + timestamp + ", type=" + type + ", data=" + data + ", nType="
            + notificationType + ", sessionId=" + sessionId + ", pid="
            + uid + "]";
  }
}
