/*
 * Shows a list menu in a dialog. showMenu stores a string-array resource id, an optional parallel
 * array of icon ids and the outside-cancel flag, then onStart fills a vertical RecyclerView with
 * one row per string in the array. Tapping a row dismisses the dialog and reports the position and
 * its text to the OnMenuSelectListener; cancelling reports onCancel2. The listener is used without
 * a null check, so setListener must be called before showing. The menu data live only in fields,
 * not in arguments.
 */
package cc.alnerex.ui.cc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.alnerex.R;

public class SimpleMenuDialogFragment extends DialogFragment {

	public interface OnMenuSelectListener {
		void onCancel2();

		void onItemSelected(final int position, final String text);
	}

	private boolean cancelableOutside;
	private int itemsResId;
	private int[] iconResIds;
	private OnMenuSelectListener listener;

	/**
	 * Dismisses first, then reads the row text again from the string array by its position.
	 */
	private void onItemSelected(final int pos) {
		dismissAllowingStateLoss();
		listener.onItemSelected(pos, this.getResources().getStringArray(itemsResId)[pos]);
	}

	/**
	 * aiconResIds may be null for a text-only menu. Otherwise it has to be at least as long as the
	 * string array, because the adapter indexes it by the same position.
	 */
	public void showMenu(final FragmentManager manager, final String tag, final int mitemsResId,
			final int[] aiconResIds, final boolean cancelableOutside) {
		this.cancelableOutside = cancelableOutside;
		itemsResId = mitemsResId;
        iconResIds = aiconResIds;
		super.show(manager, tag);
	}

	public void setListener(final OnMenuSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		this.dismissAllowingStateLoss();
		listener.onCancel2();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.simple_menu_dialog, null);
		builder.setView(layout);
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		final AlertDialog dialog = (AlertDialog) getDialog();

		final RecyclerView menuList = (RecyclerView) dialog.findViewById(R.id.simple_menu_list);
		// A new adapter is set on every start; it reads the current fields.
		menuList.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
		final MenuAdapter adapter = new MenuAdapter();
		menuList.setAdapter(adapter);

		dialog.setCanceledOnTouchOutside(cancelableOutside);
	}

	public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
		public class MenuViewHolder extends RecyclerView.ViewHolder {
			public ImageView icon;
			public TextView label;

			public MenuViewHolder(final View itemView) {
				super(itemView);
				icon = (ImageView) itemView.findViewById(R.id.image);
				label = (TextView) itemView.findViewById(R.id.text);

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The holder's current position is used, so the clicked row maps to the
						// same index used when binding the text.
						final int pos = getAdapterPosition();
						onItemSelected(pos);
					}
				});
			}
		}

		@Override
		public MenuViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View v = LayoutInflater.from(SimpleMenuDialogFragment.this.getActivity()).inflate(R.layout.simple_menu_item, parent, false);
			final MenuViewHolder vh = new MenuViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(final MenuViewHolder holder, final int position) {
			// The string array is read again on every bind and in getItemCount, so rows always
			// follow itemsResId.
			final String text = getResources().getStringArray(itemsResId)[position];
			holder.label.setText(text);
            // With icons, the label sits left-aligned next to the icon; without them, the icon is
            // removed and the label is centred.
            if (iconResIds != null) {
                holder.icon.setImageResource(iconResIds[position]);
		holder.icon.setVisibility(View.VISIBLE);
		holder.label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
		holder.icon.setVisibility(View.GONE);
		holder.label.setGravity(Gravity.CENTER);
            }
		}

		@Override
		public int getItemCount() {
			return getResources().getStringArray(itemsResId).length;
		}
	}
}
