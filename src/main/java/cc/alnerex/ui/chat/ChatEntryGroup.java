package cc.alnerex.ui.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * ChatEntry that also carries a changeable group id and a public list of child entries, which
 * starts empty.
 */
public class ChatEntryGroup extends ChatEntry {
	private int groupId;
	public final List<ChatEntry> children = new ArrayList<>();

	public ChatEntryGroup(int type, Object payload, Object tag, int groupId) {
		super(type, payload, tag);
		this.groupId = groupId;
	}
	
	public void setGroupId(int groupId) { this.groupId = groupId; }
	public int getGroupId() { return groupId; }
}
