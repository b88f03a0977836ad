/*
 * Binds a list of users to contact icons in a RecyclerView and adds one extra slot after them that
 * acts as an add button. The adapter reads the caller's list directly, so callers change that list
 * and then call updateSpacing. updateSpacing recomputes the shared ItemSpacingDecoration's header
 * and footer so the free screen width is split evenly on both sides, and then refreshes the view.
 * A click on a user reports its index to the listener, and a click on the extra slot reports an
 * add request.
 */
package cc.alnerex.ui.home.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.alnerex.R;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.core.Constants;
import cc.alnerex.core.model2.User;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.util.DensityUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger LOG = LoggerFactory.getLogger(DockAdapter.class);

    public interface DockListener {
        void onItemClick(int index);
        void onAddClick();
    }

    protected Context context;
    protected LayoutInflater inflater;

    protected List<? extends User> items;

    protected ItemSpacingDecoration spacing;

    protected DockListener listener;

    /**
     * First value returned by DensityUtil.getScreenSize, used by updateSpacing as the available
     * width.
     */
    protected final int screenWidth;

    protected final int itemWidth;

    protected ContactIconLoader imageLoader;

    public DockAdapter(Context context, List<? extends User> items, ItemSpacingDecoration spacing, DockListener listener) {
        this.context = context;
        // The context is cast to Activity, so a non-Activity context makes this constructor throw
        // ClassCastException.
        inflater = ((Activity)context).getLayoutInflater();

        this.items = items;
        this.spacing = spacing;

        this.listener = listener;

        screenWidth = DensityUtil.getScreenSize(this.context)[0];
        itemWidth = this.context.getResources().getDimensionPixelSize(R.dimen.dock_item_width);

        this.imageLoader = new ContactIconLoader(this.context);
        imageLoader.setLoadingImage(R.drawable.icon_header_pstn);
        imageLoader.initCache(((Activity)this.context).getFragmentManager(), 0.1f);
    }

    /*
     * setup dock items
     */

    @Override
    public int getItemCount() {
        // With no users there is no add slot either. Otherwise the count is the users plus one;
        // for example, 3 users give 4 items, with the add slot at position 3.
        if (items.isEmpty()) return 0;

        // add an footer/header as the add button
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.home_dock_item, viewGroup, false);
        DockItemHolder holder = new DockItemHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // A position past the list, which is the add slot, binds Constants.undefinedContact
        // instead of a user.
        User user = position < items.size() ? items.get(position) : Constants.undefinedContact;
        ContactIcon icon = ((DockItemHolder)viewHolder).icon;
        icon.setUsers(user, imageLoader, false, -99, -99, false, false, false, 0, -99);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the user's phone number, or the hash of the string "ADD" for the
        // extra slot.
        String mobile = position < items.size() ? items.get(position).getPhoneNumber() : "ADD";
        return mobile.hashCode();
    }

    public void updateSpacing() {
        final int size = getItemCount();
        if (size > 0) {
            // Example: screenWidth 1080 and itemWidth 200 with 4 items (3 users plus add) give
            // (1080 - 800) / 2 = 140 px on each side. When the items are wider than the screen,
            // the value is clamped to 0.
            int sideSpace = Math.max((screenWidth - size * itemWidth) / 2, 0);
            // Header and footer always receive the same value here, so comparing the header alone
            // detects a change.
            if (sideSpace != spacing.header) {
                spacing.header = spacing.footer = sideSpace;
            }
        }
        // Refreshes even when the spacing is unchanged or the list is empty, so changes to the
        // list also show up.
        notifyDataSetChanged();
    }

    public class DockItemHolder extends RecyclerView.ViewHolder {
        public ContactIcon icon;

        public DockItemHolder(View itemView) {
            super(itemView);
            icon = (ContactIcon) itemView.findViewById(R.id.icon);
            icon.setShowRegStatus(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores clicks while the holder has no adapter position, for example just
                    // after its item was removed.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (getAdapterPosition() < items.size()) {
                        listener.onItemClick(getAdapterPosition());
                    } else {
                        listener.onAddClick();
                    }
                }
            });
        }

    }

}
