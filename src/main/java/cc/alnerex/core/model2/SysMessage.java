/*
 * Extends the message model with a send type, title, brief and preview image URL for messages sent
 * as the system contact. Instances are made only through the nested builder. Its constructor takes
 * the required fields, the optional setters chain, and build passes everything to the private
 * constructor, which hands the base fields to Message2 and then sets the extras.
 */
package cc.alnerex.core.model2;

import cc.alnerex.core.Constants;
import cc.alnerex.core.model.Message2;

public class SysMessage extends Message2 {
    private int sendType;
    private String title;
    private String brief;
    private String previewImageUrl;

    public static class SysMessageBuilder {
        /**
         * rowId stays 0 unless setRowId is called.
         */
        private long rowId;
        private String sessionId = null;
        /**
         * These defaults come from Constants: the meetup id here and the sender's uid below, both
         * read when the builder is created.
         */
        private String meetupId = Constants.logTag;
        private long messageId;
        private long serverTime;
        private int sender = Constants.systemContact.getUid();
        private int type;
        private int sendType;
        private String title;
        private String brief;
        private String previewImageUrl;
        private String body;
        private int status;

        public SysMessageBuilder(long messageId, int sendType, int type,
                                 String body, long serverTime, int status) {
            this.messageId = messageId;
            this.sendType = sendType;
            this.type = type;
            this.body = body;
            this.serverTime = serverTime;
            this.status = status;
        }

        public SysMessageBuilder setRowId(long rowId) {
            this.rowId = rowId;
            return this;
        }

        public SysMessageBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SysMessage build() {
            return new SysMessage(this);
        }

        public SysMessageBuilder setBrief(String brief) {
            this.brief = brief;
            return this;
        }

        public SysMessageBuilder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }
    }

    private SysMessage(SysMessageBuilder builder) {
        // Goes to the full Message2 constructor; sessionId is always null at this point, since the
        // builder has no setter for it.
        super(builder.rowId, builder.messageId, builder.sessionId, builder.meetupId, builder.serverTime,
                builder.sender, builder.type, builder.body, builder.status);
        // The extras use the public setters, so they can also change after build.
        setSendType(builder.sendType);
        setTitle(builder.title);
        setBrief(builder.brief);
        setPreviewImageUrl(builder.previewImageUrl);
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    public int getSendType() {
        return sendType;
    }

    public String getTitle() {
        return title;
    }

    public String getBrief() {
        return brief;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    @Override
    public String toString() {
        // Appends the base message text, in which the body is hidden, then the four extra fields.
        return "SysMessage{" +
                super.toString() +
                "sendType=" + sendType +
                "title=" + title +
                "brief=" + brief +
                "previewImageUrl=" + previewImageUrl +
                '}';
    }
}
