/*
 * Immutable serializable carrier for a numeric code, an optional text message and up to two extra
 * payloads. Each constructor leaves the fields it omits null.
 */
package cc.alnerex.core;

import java.io.Serializable;

public class Message2 implements Serializable {
    private static final long serialVersionUID = -2005410417868970174L;
    public final int code;
    public final String msg;
    /**
     * The extras are typed Serializable so that a whole instance can go through Serializer, as
     * with AppCallback event code 28675.
     */
    public final Serializable extra;
    public final Serializable extra2;

    public Message2(int code, Serializable extra) {
        this.code = code;
        msg = null;
        this.extra = extra;
        this.extra2 = null;
    }

    public Message2(int code, String msg, Serializable extra) {
        this.code = code;
        this.msg = msg;
        this.extra = extra;
        this.extra2 = null;
    }

    public Message2(int code, String msg, Serializable extra, Serializable extra2) {
        this.code = code;
        this.msg = msg;
        this.extra = extra;
        this.extra2 = extra2;
    }

    @Override
    public String toString() {
        return "BKMessage{" +
            "code=" + code +
            ", msg='" + msg + '\'' +
            ", extra='" + extra + '\'' +
            ", extra2='" + extra2 + '\'' +
            '}';
    }
}
