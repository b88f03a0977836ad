/*
 * Turns a session's members into Participant rows for a ListView that shows name, uid, phone and a
 * status label. The constructor resolves each SessionUser once: the entry for the caller reuses
 * the given Follower, and every other member is looked up by id within the session. getView
 * recycles row views through a ViewHolder kept in the view tag.
 */
package cc.alnerex.ui.chat.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.provider.MeetupDataHelper;

import com.app.meetup.api.model.Session;
import com.app.meetup.api.model.SessionUser;

import java.util.ArrayList;
import java.util.List;

class MembersStatusAdapter extends BaseAdapter {

	List<Participant> members;
	private Context context;

	public MembersStatusAdapter(Context context, Follower myself, Session session) {
		this.context = context;
		// Rows keep the session's member order; an unknown member aborts construction with an
		// IllegalStateException, so no partial list is built.
		members = new ArrayList<Participant>(session.getMembers().length);
		String sessionId = session.getId();
		for (SessionUser currentMember : session.getMembers()) {
			if (currentMember.getId() == myself.getUid()) {
				members.add(new Participant(myself.getUid(), myself, currentMember.getStatus(), currentMember.getCt()));
			}
			else {
				Follower follower = MeetupDataHelper.getFollowerBySession(currentMember.getId(), sessionId);
				if(follower == null) {
					throw new IllegalStateException(MembersStatusAdapter.class.getSimpleName() + " " + currentMember.getId() + " " + sessionId + " " + follower);
				}
				// Each Participant gets the caller's own uid first, whether the row is for the
				// caller or for another member.
				members.add(new Participant(myself.getUid(), follower, currentMember.getStatus(), currentMember.getCt()));
			}
		}

	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {

		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A row is inflated and its four text views cached in the tag only when no recycled view
		// is passed; a recycled view brings its holder along.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.engineering_mode_list_item, parent, false);

			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.engineering_mode_list_item_name);
			holder.uidView = (TextView) convertView.findViewById(R.id.engineering_mode_list_item_uid);
			holder.phoneView = (TextView) convertView.findViewById(R.id.engineering_mode_list_item_phone);
			holder.statusView = (TextView) convertView.findViewById(R.id.engineering_mode_list_item_status);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Participant member = (Participant) getItem(position);

		holder.nameView.setText(member.getContactName());
		holder.uidView.setText(String.valueOf(member.getUid()));
		holder.phoneView.setText(member.getPhoneNumber());
		holder.statusView.setText(statusText(member.getStatus()));

		return convertView;
	}

	private String statusText(int status) {

		String result = "Unknown";

		// Codes 0 to 4 map to fixed English labels; any other value, such as 7 or -1, stays
		// Unknown.
		switch (status) {
			case 0:
				result = "Not going";
				break;
			case 1:
				result = "Wait for response";
				break;
			case 2:
				result = "Present";
				break;
			case 3:
				result = "Left";
				break;
			case 4:
				result = "Offline";
				break;
		}

		return result;
	}

	private static class ViewHolder {
		TextView nameView;
		TextView uidView;
		TextView phoneView;
		TextView statusView;
	}
}
