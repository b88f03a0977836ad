/*
 * Adapts the caller's list of chosen followers for a RecyclerView strip. It keeps a reference to
 * that list rather than a copy, so the caller must notify the adapter after changing it. Each row
 * shows a ContactIcon and the display name, with a background picked by registration status. A tap
 * hands the row's adapter position to OnContactRemovedListener.
 */
package cc.alnerex.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.User;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.util.AvatarUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectedContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final Logger logger = LoggerFactory.getLogger(SelectedContactsAdapter.class);

  public interface OnContactRemovedListener {
    void onItemClick(int position);
  }

  protected OnContactRemovedListener listener;
  protected LayoutInflater inflater;
  protected Context context;
  protected List<Follower> items;
  protected ContactIconLoader iconLoader;

  public class DockViewHolder extends RecyclerView.ViewHolder {
    public ContactIcon icon;
    public TextView nameView;

    public DockViewHolder(View view) {
      super(view);
      icon = (ContactIcon) view.findViewById(R.id.icon);
      nameView = (TextView) view.findViewById(R.id.name);
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int position = getAdapterPosition();
          // A tap that arrives while the row is being removed or rebound gives NO_POSITION; it is
          // dropped, so the listener never receives -1.
          if (position == RecyclerView.NO_POSITION) {
            return;
          }
          listener.onItemClick(position);
        }
      });
    }
  }

  public SelectedContactsAdapter(Context ctx, List<Follower> data,
      OnContactRemovedListener listener) {
    // ctx must be an Activity, since it is cast twice; any other Context throws ClassCastException
    // here.
    context = ctx;
    inflater = ((Activity) ctx).getLayoutInflater();
    items = data;
    this.listener = listener;
    iconLoader = new ContactIconLoader(context);
    iconLoader.setLoadingImage(R.drawable.icon_header_pstn);
    iconLoader.initCache(((Activity) context).getFragmentManager(), 0.05f);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = inflater.inflate(R.layout.contact_dock_item, parent, false);
    return new DockViewHolder(v);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public long getItemId(int position) {
    // Ids come from the phone number's hash, so two numbers with equal hashes share an id. They
    // only matter when stable ids are enabled.
    return items.get(position).getPhoneNumber().hashCode();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    User contact = items.get(position);
    holder.itemView.setBackgroundResource(contact.isRegistered() ?
        R.drawable.contact_dock_item_registered_bg : R.drawable.contact_dock_item_unregistered_bg);
    DockViewHolder vh = (DockViewHolder) holder;
    vh.icon.setUsers(contact, iconLoader, false, -99, -99, false, false, false, 0, -99);

    vh.nameView.setText(AvatarUtils.getDisplayName(contact, false));
  }
}
