/*
 * List entry for the chat view that wraps either a Session or a Message2 as its payload, and can
 * also hold a tag and a section index. Its timestamp comes from the payload, chosen by the entry's
 * type. It decides whether a time header shows before it by comparing with the previous entry.
 */
package cc.alnerex.ui.chat;

import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model.Session;

/**
 * Type 0 carries a Session payload; every other type carries a Message2.
 */
public class ChatEntry {
	private int type;
	private int sectionIndex;
	private Object payload;
	private Object tag;
	private boolean showHeader;

	public ChatEntry(int type, Object payload, Object tag) {
		this.type = type;
		this.payload = payload;
		this.tag = tag;
	}
	
	private void setHeaderVisible(boolean visible) {
		this.showHeader = visible;
	}
	
	/***** data fetchers */

	public int getType() { return type; }
	/**
	 * Changes this entry in place and returns it, for chaining.
	 */
	public ChatEntry withPayload(Object payload) { 
	    this.payload = payload;
	    return this;
	}
	public void setSectionIndex(int sectionIndex) { 
	    this.sectionIndex = sectionIndex;
	}
	// a header is shown when more than five minutes passed since the previous entry
	public void updateHeader(ChatEntry previous) {
		// Example: 1,400,000 minus 1,000,000 gives 400,000 ms, more than 300,000, so the header
		// shows. The first entry has no previous entry, so it always shows one.
		setHeaderVisible(previous == null || getTimestamp()-previous.getTimestamp() > 300000L);
	}
	public void setShowHeader(boolean visible) { this.showHeader = visible; }
	public Object getPayload() { return this.payload; }
	public boolean isShowHeader() {
		return showHeader;
	}

    public long getTimestamp() {
        switch (type) {
            case 0:
                // The payload must match the type, or these casts throw.
                return ((Session) payload).getCreateTime();
            default:
                return ((Message2) payload).getServerTime();
        }
    }
    public Object getTag() { return tag; }
	public int getSectionIndexValue() { return sectionIndex; }
}
