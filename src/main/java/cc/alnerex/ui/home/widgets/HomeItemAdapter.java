/*
 * Binds a paged list of meetup cache items to RecyclerView rows, each showing a meetup icon and an
 * optional section heading. refresh reloads the list and gives each item a label: the favourites
 * label, or the relative date of its last event. Only the first item in a run of equal labels
 * keeps its label, so the heading appears once per group. onBindViewHolder works out a calling
 * state from the bound service's current account and the item's last session, and passes it to the
 * icon with the missed-call and unread counts. A tap reports the item through onItemSelected; a
 * long press reports the index, the view and the item through onItemClick.
 */
package cc.alnerex.ui.home.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.Constants;
import cc.alnerex.core.PagedList;
import cc.alnerex.core.Session;
import cc.alnerex.core.model.Meetup;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.OnItemActionListener;
import cc.alnerex.ui.home.MeetupCacheItem;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.TimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger LOG = LoggerFactory.getLogger(HomeItemAdapter.class);

    private Context context;
    private LayoutInflater inflater;

    /**
     * Shared with the caller. The adapter reads it for every count and bind, and reloads it in
     * refresh.
     */
    private PagedList<MeetupCacheItem> meetups;

    private OnItemActionListener listener;

    private ContactIconLoader imageLoader;

    public HomeItemAdapter(Context context, PagedList<MeetupCacheItem> meetups, OnItemActionListener itemListener) {
        this.context = context;
        // Requires an Activity context, because of this cast.
        inflater = ((Activity)context).getLayoutInflater();

        this.meetups = meetups;
        this.listener = itemListener;

        this.imageLoader = new ContactIconLoader(this.context);
        imageLoader.setLoadingImage(R.drawable.icon_header_pstn);
        imageLoader.initCache(((Activity)this.context).getFragmentManager(), 0.1f);
    }

    @Override
    public int getItemCount() {
        return meetups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.home_main_item_meetup, viewGroup, false);
        HomeItemHolder holder = new HomeItemHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BoundServiceManager bkServiceManager = AppProcContext.getInstance().getBKInterface();
        // The account is read only while the bound service exists and is bound. Otherwise it is
        // null, which keeps isCalling at 1 or below.
        Session userAccount = (bkServiceManager != null && bkServiceManager.isBound()) ? bkServiceManager.getAccount() : null;

        MeetupCacheItem cacheItem = meetups.get(position);
        Meetup meetup = cacheItem.getMeetup();
        cc.alnerex.core.model.Session lastSession = cacheItem.getLastSession();
        // Counts as registered only when a last session exists and its status equals 1.
        final boolean isRegistered = (lastSession != null) && (lastSession.getStatus() == 1);

        // If the followers contain a uid, the flag depends on whether the current account's user
        // list also contains one. Otherwise it falls back to the registration status.
        boolean hasIcd = AvatarUtils.hasUid(cacheItem.getFollowers()) ? (userAccount != null && AvatarUtils.hasUid(userAccount.getUserList())) : isRegistered;
        int isCalling = 0;
        // isCalling is 0 without the flag. With the flag it is 2 when the account's meetup id
        // equals this meetup's id, and 1 otherwise.
        if (hasIcd) {
            isCalling = ((userAccount != null)
                    && PhoneUtils.equalsNullSafe(userAccount.getMeetupId(), cacheItem.getMeetup().getMeetupId()))
                    ? 2 : 1;
        }

        HomeItemHolder itemHolder = ((HomeItemHolder)viewHolder);

        // The counts are looked up by these exact key strings.
        int missed = cacheItem.getNotificationCount("missed_call");
        int unread = cacheItem.getNotificationCount("unRead_message");
        itemHolder.icon.setMeetup(meetup.getName(), cacheItem.getFollowers(), (meetup.getFavourite() != 0), isCalling, false, missed, unread, imageLoader);

        final String grp = cacheItem.getLabel();
        // After refresh, only the first item of each group has a non-blank label, so only that row
        // shows a heading. The favourites heading is yellow; all other headings are grey.
        if (!PhoneUtils.isBlank(grp)) {
            itemHolder.section.setVisibility(View.VISIBLE);
            itemHolder.section.setText(grp);
            final boolean fav = PhoneUtils.equalsNullSafe(grp, Constants.favoritesLabel);
            itemHolder.section.setTextColor(context.getResources().getColor(fav ? R.color.new_theme_yellow : R.color.new_theme_grey_a));
        } else {
            itemHolder.section.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        MeetupCacheItem m = meetups.get(position);
        // The id combines the meetup id and the label, so the same meetup gets a new id when
        // refresh gives it a heading or takes one away.
        return (m.getMeetup().getMeetupId() + m.getLabel()).hashCode();
    }

    public MeetupCacheItem getMeetup(int position) {
        return meetups.get(position);
    }

    public void refresh() {
        // Reloads first, so the labels are computed on the fresh items.
        meetups.reload();
        String lastLabel = null;
        for (MeetupCacheItem item : meetups.getItems()) {
            final Meetup meetup = item.getMeetup();
            final String label;
            if (meetup.getFavourite() == 1) {
                label = Constants.favoritesLabel;
            } else {
                label = TimeUtils.formatRelativeDate(context, meetup.getLastEventTime());
            }
            // Only a repeat of the previous item's label is blanked. For example, labels A, A, B,
            // B, C are stored as A, empty, B, empty, C. Each group gets a single heading only if
            // items with equal labels sit next to each other in the list.
            if (PhoneUtils.equalsNullSafe(label, lastLabel)) {
                item.setLabel("");
            } else {
                item.setLabel(label);
                lastLabel = label;
            }
        }
        // A full refresh is needed because any row's label, and therefore its id, may have
        // changed.
        notifyDataSetChanged();
    }

    public class HomeItemHolder extends RecyclerView.ViewHolder {
        public ContactIcon icon;
        public TextView section;

        public HomeItemHolder(View itemView) {
            super(itemView);
            icon = (ContactIcon) itemView.findViewById(R.id.icon);
            section = (TextView) itemView.findViewById(R.id.section);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = getAdapterPosition();
                    // Ignores taps while the holder has no adapter position.
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onItemSelected(meetups.get(index));
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) {
                        // Returns true even when it ignores the press, so the long press is
                        // consumed and no normal click follows.
                        return true;
                    }
                    listener.onItemClick(index, view, meetups.get(index));
                    return true;
                }
            });
        }
    }

}
