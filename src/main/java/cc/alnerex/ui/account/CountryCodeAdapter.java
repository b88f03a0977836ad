/*
 * Backs the country code list with a cursor and groups its rows into alphabetical sections through
 * a ContactSectionIndexer. The indexer starts with no cursor and is kept in step with the adapter
 * by updateContacts, so section positions match the rows being bound. bindView shows a section
 * header above the first row of each section. getHeaderType and configurePinnedHeader supply the
 * pinned header list with a row's header state and title. bindScroller makes a tapped alphabet
 * letter jump to the start of that section.
 */
package cc.alnerex.ui.account;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.ui.cc.indexer.AlphabetScroller;
import cc.alnerex.ui.cc.indexer.PinnedHeaderListView;
import cc.alnerex.ui.contact.ContactSectionIndexer;
import cc.alnerex.util.PhoneUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountryCodeAdapter extends CursorAdapter implements
        PinnedHeaderListView.PinnedHeaderAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(CountryCodeAdapter.class);

    private LayoutInflater inflater;
    private ContactSectionIndexer indexer;

    private static class ViewHolder {
        TextView sectionHeaderText;
        TextView nameText;
        TextView codeText;
    }

    public CountryCodeAdapter(Context context, LayoutInflater inflater) {
        super(context, null, 0);
        this.inflater = inflater;
        this.indexer = new ContactSectionIndexer(null, 4);
    }

    @Override
    public int getHeaderType(int position) {
        if (indexer == null)
            return 0;

        if (position < 0)
            return 0;

        if (isEmpty())
            return 0;

        int section = indexer.getSectionForPosition(position);

        int nextSectionPosition = indexer.getPositionForSection(section + 1);
        // A -1 from the indexer is treated as "no next section", so rows in the last section
        // return 1.
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View itemLayout = inflater.inflate(R.layout.um_country_selector_item,
                parent, false);
        ViewHolder holder = new ViewHolder();
        holder.sectionHeaderText = (TextView) itemLayout.findViewById(R.id.section_header_text);
        holder.nameText = (TextView) itemLayout.findViewById(R.id.name);
        holder.codeText = (TextView) itemLayout.findViewById(R.id.code);
        itemLayout.setTag(holder);

        return itemLayout;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        int section = indexer.getSectionForPosition(position);
        // A negative section leaves the header text unchanged.
        if (section >= 0) {
            String headerString = (String) indexer.getSections()[section];
            ((TextView) header.findViewById(R.id.section_header_text))
                    .setText(headerString);
        }
    }

    @Override
    public void bindView(View itemView, Context context, Cursor cursor) {
        int position = cursor.getPosition();
        ViewHolder holder = (ViewHolder) itemView.getTag();

        int section = indexer.getSectionForPosition(position);
        // Only the first row of a section shows the header; other rows hide the header's parent so
        // recycled views do not keep a stale title.
        if (indexer.getPositionForSection(section) == position) {
            ((View) holder.sectionHeaderText.getParent()).setVisibility(View.VISIBLE);
            String string = (String) indexer.getSections()[section];
            holder.sectionHeaderText.setText(string);
        } else {
            ((View) holder.sectionHeaderText.getParent()).setVisibility(View.GONE);
        }

        // Column 3 holds the country name and column 2 the numeric dialing code, shown with a "+"
        // prefix, so 44 is shown as "+44".
        holder.nameText.setText(cursor.getString(3));
        holder.codeText.setText("+" + cursor.getInt(2));
    }

    public void bindScroller(AlphabetScroller scroller, final ListView listView) {
        indexer.setScroller(scroller);
        scroller
                .setOnItemClickListener(new AlphabetScroller.OnItemClickListener() {
                    public void onItemClick(String alphabet) {
                        if (PhoneUtils.isBlank(alphabet))
                            return;

                        // A letter that is not a section gives index -1, which is passed on as is;
                        // the -1 position check below then stops the jump.
                        int index = Arrays.asList(indexer.getSections()).indexOf(alphabet);
                        int position = indexer.getPositionForSection(index);
                        if (position == -1)
                            return;

                        listView.setSelection(position);
                    }
                });
    }

    public void updateContacts(Cursor cursor) {
        // The indexer is swapped before the adapter's cursor so that section lookups during the
        // rebind already use the new rows.
        indexer.swapCursor(cursor);
        changeCursor(cursor);
        notifyDataSetChanged();
    }
}
