/*
 * Adapter for a horizontal dock of call participants, with an optional add tile after them. Items
 * are Participants taken from the given list. Each is drawn by a ContactIcon with volume rings
 * that blink while the participant is heard. The invitation map of an optional Session marks
 * participants as selected. updateLayout sets equal header and footer spacing on the shared
 * ItemSpacingDecoration so the tiles sit centred, then rebinds everything. Clicks go to a
 * DockItemListener, either as a participant index or as the add tile.
 */
package cc.alnerex.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import cc.alnerex.R;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.core.Constants;
import cc.alnerex.core.Session;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.User;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.home.widgets.ItemSpacingDecoration;
import cc.alnerex.util.DensityUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatDockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger log = LoggerFactory.getLogger(ChatDockAdapter.class);


    protected Context context;
    protected LayoutInflater inflater;
    protected ContactIconLoader imageLoader;
    protected List<? extends User> items;
    protected DockItemListener listener;
    private boolean expanded = false;
    private Session contactState;
    protected final int containerWidth;
    protected final int itemWidth;
    protected final int itemPadding;
    protected ItemSpacingDecoration spacing;
    AlphaAnimation blinkAnimation;


    public ChatDockAdapter(Context context,
                           List<? extends User> items,
                           ItemSpacingDecoration spacing,
                           DockItemListener listener) {
        this.context = context;
        // The context must be an Activity, since it is cast here and again for the fragment
        // manager.
        this.inflater = ((Activity)context).getLayoutInflater();
        this.items = items;
        this.spacing = spacing;
        this.listener = listener;
        containerWidth = DensityUtil.getScreenSize(context)[0];

        itemWidth = context.getResources().getDimensionPixelSize(R.dimen.dock_item_width);
        itemPadding = context.getResources().getDimensionPixelSize(R.dimen.dock_item_padding);

        imageLoader = new ContactIconLoader(context);
        imageLoader.setLoadingImage(R.drawable.icon_header_pstn);
        imageLoader.initCache(((Activity) context).getFragmentManager(), 0.1f);

        // One animation instance shared by every holder: alpha goes from 1 to 0.1 over one second,
        // then reverses, without end.
        blinkAnimation = new AlphaAnimation(1, 0.1f);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setInterpolator(new DecelerateInterpolator());
        blinkAnimation.setDuration(1000);
    }

    @Override
    public int getItemCount() {
        // an add tile follows the items unless the dock is expanded
        if( items.isEmpty()) {
            return 0;
        }
        if( expanded ) {
            return items.size();
        }
        else {
            return items.size() + 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.chat_dock_item, parent, false);


        return new DockViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(position < items.size()) {
            // Each item must be a Participant, or this cast throws.
            Participant contact = (Participant)items.get(position);


            // The first tile is drawn as the local user (see setDrawNameAsMe below), and it always
            // gets volume level 0.
            final int volumeLevel = position == 0 ? 0 : contact.getVolume();

            // Selected only if the participant's uid maps to 1 in the session's invited map; with
            // no session set, nothing is selected.
            boolean selected = contactState != null && contactState.getInvitedMap().containsKey(contact.getUid()) && (Integer) contactState.getInvitedMap().get(contact.getUid()) == 1;
            boolean holded = contact.isOnHold();
            int quality = contact.getAudioQuality();

            ((DockViewHolder)holder).icon.setUsers(contact, imageLoader, false, contact.getStatus(), volumeLevel, contact.isMuted(),
                    holded, selected, quality, contact.getCallType());


            ImageView volumeOuter = ((DockViewHolder)holder).volumeOuter;
            ImageView volumeInner = ((DockViewHolder)holder).volumeInner;

            // Audio quality of 4 or more tints both volume rings; anything lower clears the tint,
            // because recycled views may still carry it.
            if( quality >= 4 ) {
                volumeOuter.setColorFilter(0xffffc8c3);
                volumeInner.setColorFilter(0xffff9696);
            }
            else {
                volumeOuter.clearColorFilter();
                volumeInner.clearColorFilter();
            }

            if( contact.getVolume() > 0 ) {
                volumeInner.setVisibility(View.VISIBLE);
                volumeInner.startAnimation(blinkAnimation);

                volumeOuter.setVisibility(View.VISIBLE);
                volumeOuter.startAnimation(blinkAnimation);

            }
            // This check runs after the one above, so a muted or held participant with volume
            // above 0 ends up with hidden, still rings.
            if( contact.getVolume() <= 0 || contact.isMuted() || contact.isOnHold() ) {
                volumeInner.clearAnimation();
                volumeInner.setVisibility(View.GONE);
                volumeOuter.clearAnimation();
                volumeOuter.setVisibility(View.GONE);
            }

        }
        else {
            ((DockViewHolder) holder).icon.setUsers(Constants.undefinedContact, imageLoader, false, -99, -99, false, false, false, 0, -99);
        }

        ((DockViewHolder)holder).icon.setDrawNameAsMe(position == 0);
    }

    /**
     * Read only on the next bind; nothing is refreshed here.
     */
    void setContactState(Session contactState) {
        this.contactState = contactState;
    }

    @Override
    public long getItemId(int position) {
        // Participants are identified by their own hashCode; the add tile always gets the hash of
        // the string "ADD".
        return position < items.size() ? items.get(position).hashCode() : "ADD".hashCode();
    }


    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Expanding removes the add tile and collapsing restores it, so the count changes and the
        // spacing must be worked out again.
        updateLayout();
    }

    public void updateLayout() {
        int count = getItemCount();

        if (count > 0) {
            // Example: a container 1080 wide with three tiles 200 wide gives (1080 - 600) / 2 =
            // 240 on each side; six tiles would give -60, which is raised to 0.
            int visibleWidth = count * itemWidth;
            int padding = (containerWidth - visibleWidth)/2;

            padding = Math.max(padding, 0);

            // The decoration is written only when the padding changes, but the full rebind below
            // happens on every call.
            if( padding != this.spacing.header) {

                this.spacing.header = padding;
                this.spacing.footer = padding;
            }
        }

        notifyDataSetChanged();
    }

    public class DockViewHolder extends RecyclerView.ViewHolder {
        public ContactIcon icon;

        public DockViewHolder(View view) {
            super(view);

            icon = (ContactIcon)view.findViewById(R.id.icon);
            icon.setShowRegStatus(true);


            volumeOuter = (ImageView)view.findViewById(R.id.volume_outer);
            volumeInner = (ImageView)view.findViewById(R.id.volume_inner);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A holder with no adapter position ignores the click.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // When expanded there is no add tile, so every valid position reaches
                    // onItemClicked.
                    if(getAdapterPosition() < items.size()) {
                        listener.onItemClicked(getAdapterPosition());
                    } else {
                        listener.onAddClicked();
                    }
                }
            });
        }

        public ImageView volumeOuter;
        public ImageView volumeInner;
    }

    public interface DockItemListener {
        void onItemClicked(int position);
        void onAddClicked();
    }
}
