/*
 * Feeds a pinned-header, alphabet-indexed contact list. A wrapping BaseAdapter delegates rows to
 * an inner CursorAdapter and section lookups to a ContactSectionIndexer, and updateCursor hands
 * both the same cursor along with the search query used for highlighting. bindView turns each
 * cursor row into a User, highlights query matches in name, nickname and number, and marks rows
 * already chosen by the hosting ActivityContact or pending in FragmentContactsList. getView then
 * lays section headers and dividers over each bound row, while getHeaderType and
 * configurePinnedHeader drive the floating header. Scroll callbacks pause icon loading during a
 * fling and hide the keypad on a touch scroll.
 */
package cc.alnerex.ui.contact;

import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.core.Constants;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.User;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.cc.indexer.AlphabetScroller;
import cc.alnerex.ui.cc.indexer.PinnedHeaderListView;
import cc.alnerex.util.PhoneUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactListAdapter extends BaseAdapter  implements AbsListView.OnScrollListener,
                                                SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter{

    private static final Logger LOG = LoggerFactory.getLogger(ContactListAdapter.class);
    
    private ContactCursorAdapter cursorAdapter;
    private LayoutInflater inflater;
    private ContactIconLoader loaderController;
    private Context context;
    private ListFragment fragment;
    private ContactSectionIndexer sectionIndexer;
    /**
     * Section title shown by the pinned header, null until the first header is configured. getView
     * compares each section's first row against it to decide whether that row draws its own
     * header.
     */
    String currentSection;
    
    /**
     * Binds one cursor row per list item. The outer adapter owns it and passes it every new
     * cursor, so the column positions read here must match the query that built that cursor.
     */
    public class ContactCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater ;
        private TextAppearanceSpan highlightSpan;
        /**
         * Search text to highlight; null or empty turns highlighting off.
         */
        private String query;
        
        
        public ContactCursorAdapter(Context context, LayoutInflater inflater) {
            super(context, null, 0);
            this.inflater = inflater;
            highlightSpan = new TextAppearanceSpan(context, R.style.searchTextHighlight);
        }
        
        /**
         * Case-insensitive position of the query inside value, or -1 when there is no query or no
         * match. A non-negative result therefore also means query is non-empty, which the span
         * code relies on when it adds query.length().
         */
        private int indexOfQuery(String value) {
            int index = -1;
            if(!TextUtils.isEmpty(query)) {
                index = value.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
            }
            return index;
        }
        
        public void setQuery(String query) {
            this.query = query;
        }
        
        
        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            ContactViewHolder holder= (ContactViewHolder) v.getTag();
            // Columns are read by position: 1 country ISO, 2 number, 3 name, 5 icon, 6 registered
            // count, 7 lookup URI, 8 uid, 9 nickname, 10 photo URI.
            String name = cursor.getString(3);
            String number = cursor.getString(2);
            int uid = cursor.getInt(8);
            int indexOfName = -99;
            String icon = cursor.getString(5);
            int registeredCount = cursor.getInt(6);
            String userPhotoUri = cursor.getString(10);
            String nickname = cursor.getString(9);
            String lookupUri = cursor.getString(7);
            String countryIso = cursor.getString(1);
            // Numbers stored without a country fall back to the list fragment's region code, so
            // that local numbers can still be parsed.
            if(PhoneUtils.isBlank(countryIso)){
                countryIso = ((FragmentContactsList) fragment).getRegionCode();
            }

            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            Phonenumber.PhoneNumber phoneObj = new Phonenumber.PhoneNumber();
            // A parse failure is only printed; the possibility check below then decides whether
            // the raw number is kept.
            try {
                phoneNumberUtil.parse(number, countryIso, phoneObj);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }

            // the user gets the international form, the list shows the number as stored
            String formattedNumber;
            if(phoneNumberUtil.isPossibleNumber(phoneObj)){

                String zeros="";

                // The national number is held as a numeric value, which drops leading zeros, so
                // they are rebuilt from the count. For example, country code 39, one leading zero
                // and national number 612345678 give +390612345678.
                if(phoneObj.isItalianLeadingZero()){
                    int cnt=phoneObj.getNumberOfLeadingZeros();

                    StringBuilder sb=new StringBuilder();
                    for(int i=0;i<cnt;i++){
                        sb.append(0);
                    }

                    zeros =sb.toString();
                }

                formattedNumber= "+"+phoneObj.getCountryCode()+zeros+phoneObj.getNationalNumber();
            }
            else{
                formattedNumber = number;
            }

            // Registered contacts get flag 1, others -1. This User carries the international
            // number and is the object matched against the chosen and pending lists below.
            User user =new User(uid, registeredCount>0?1:-1, formattedNumber, name, icon, lookupUri, nickname, userPhotoUri);
            int indexOfNickname = -99;
            String displayName;
            // A row counts as the built-in assistant only if both the stored number and the uid
            // column match the system contact.
            if(PhoneUtils.equalsNullSafe(number,Constants.systemContact.getPhoneNumber())
                && cursor.getInt(8) == Constants.systemContact.getUid()){
                // the assistant shows its nickname (or default name) and a tip instead of the number
                if(PhoneUtils.isBlank(nickname)){
                    nickname = Constants.systemContact.getContactName();
                }
                displayName = nickname;
                nickname = "";
                number = context.getString(R.string.assistant_contact_tip);
            }
            else{
                displayName = name;
            }
            // Highlighting is skipped whenever the stored name is blank, even for the assistant
            // row, whose display name comes from the nickname.
            if(PhoneUtils.isBlank(name)){
                indexOfName = -1;
            }
            else{
                indexOfName= indexOfQuery(displayName);
            }
            holder.name.setText(displayName);
            // Plain text is set first so a recycled view never keeps an old span; the span then
            // covers exactly the matched characters.
            if(indexOfName != -1) {
                SpannableString spannableName = new SpannableString(displayName);
                spannableName.setSpan(highlightSpan, indexOfName, indexOfName + query.length(), 0);
                holder.name.setText(spannableName);
            }
            
            if (!PhoneUtils.isBlank(nickname)) {
                indexOfNickname = indexOfQuery(nickname);        
                holder.nickname.setVisibility(View.VISIBLE);
                holder.nickname.setText("(" + nickname + ")");
                if(indexOfNickname != -1) {
                    SpannableString spannableName = new SpannableString("(" + nickname + ")");
                    // Offsets shift by one for the opening parenthesis: nickname Bo with query o
                    // matches at 1, so the span covers 2 to 3 of (Bo).
                    spannableName.setSpan(highlightSpan, 1 + indexOfNickname, 1 + indexOfNickname + query.length(), 0);
                    holder.nickname.setText(spannableName);
                }
            }
            else{
                holder.nickname.setVisibility(View.GONE);
            }
            
            int idx = -1 ;
            
            // For the assistant row this searches the tip text, because number was replaced above.
            idx= indexOfQuery(number);
            
            holder.number.setText(number);
            if(idx != -1){
                SpannableString spannableNumber = new SpannableString(number);
                spannableNumber.setSpan(highlightSpan, idx, idx + query.length(), 0);
                holder.number.setText(spannableNumber);
            }
            holder.icon.setTag(Integer.valueOf(cursor.getPosition()));

            holder.registerFlag.setVisibility(registeredCount<=0?View.GONE:View.VISIBLE);
            
            holder.icon.setUsers(user, loaderController, false, -99, -99, false, false, false, 0, -99);

            FragmentContactsList fgm = (FragmentContactsList) fragment;
            List<Follower> pendingList = fgm.pendingContacts;
            ActivityContact ac = (ActivityContact) fragment.getActivity();
            // Existing members win over pending picks: a gray mark for members of the activity,
            // blue for contacts pending in the fragment, and INVISIBLE otherwise so the row keeps
            // its layout space.
            if (ac.existingMembers.contains(user)) {
                holder.chosenFlag.setVisibility(View.VISIBLE);
                holder.chosenFlag.setImageResource(R.drawable.btn_choose_gray);
            }
            else if(pendingList.contains(user)){
                holder.chosenFlag.setVisibility(View.VISIBLE);
                holder.chosenFlag.setImageResource(R.drawable.btn_choose_blue);
            }
            else{
                holder.chosenFlag.setVisibility(View.INVISIBLE);
            }
            
            
        }

        /**
         * Returns a User holding only the number and registered flag, or null once the cursor is
         * missing or closed. getView uses that null to skip its header and divider work.
         */
        @Override
        public Object getItem(int position) {
            Cursor cursor = (Cursor) super.getItem(position);
            if (cursor == null || cursor.isClosed()) {
                return null;
            }
            // Move the cursor to the correct position and create the contact
            // result from that cursor.
            cursor.moveToPosition(position);
            int count = cursor.getInt(6);
            User user= new User(cursor.getString(2),count>0?1:-1);
            return user;
        }
        
        /**
         * Ids come from column 12, or -99 without an open cursor; the outer adapter reports these
         * ids as stable.
         */
        @Override
        public long getItemId(int position) {
            long uid = -99;
            Cursor cursor = (Cursor) super.getItem(position);
            if (cursor == null || cursor.isClosed()) {
                return uid;
            }
            if (cursor.moveToPosition(position)) {
                uid = cursor.getLong(12);
            }
            
            return uid;
        }
        

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
             // Views are cached in a holder on the tag, which bindView reads back, so every view
             // that gets bound must be created here.
             View v = inflater.inflate(R.layout.contact_list_item, parent, false);
             ContactViewHolder viewHolder = new ContactViewHolder();
             viewHolder.header = (View) v.findViewById(R.id.header);
             viewHolder.name = (TextView) v.findViewById(android.R.id.text1); // TextView contactName
             viewHolder.number = (TextView) v.findViewById(android.R.id.text2); // TextView contactNumber
             viewHolder.nickname = (TextView) v.findViewById(R.id.nickname);
             viewHolder.chosenFlag = (ImageView) v.findViewById(R.id.chosen_flag);
             viewHolder.icon = (ContactIcon) v.findViewById(android.R.id.icon);             
             viewHolder.registerFlag= (View) v.findViewById(R.id.register_flag);
             v.setTag(viewHolder);
             return v;
        }

        private class ContactViewHolder {
            View header;
            TextView name;
            TextView number;
            TextView nickname;
            View registerFlag;
            ContactIcon icon;
            ImageView chosenFlag;
        }

        
    }

    /**
     * The fragment must be a FragmentContactsList inside an ActivityContact, since binding and
     * scroll handling cast to those types. The section indexer starts with no cursor until
     * updateCursor supplies one.
     */
    public ContactListAdapter(final Context context, final ContactIconLoader loaderController,
            final ListFragment fragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.cursorAdapter = new ContactCursorAdapter(context, inflater);
        this.loaderController = loaderController;
        this.fragment = fragment;
        this.sectionIndexer = new ContactSectionIndexer(null, 4);
    }


    /**
     * Returns 0 for no pinned header (no indexer, negative position or empty list), 2 when the
     * position is the last row before the next section starts, and 1 otherwise. With sections
     * starting at rows 0 and 5, position 4 gives 2 and position 3 gives 1. In the last section the
     * next start is -1, so the result stays 1.
     */
    @Override
    public int getHeaderType(int hintIdx) {
        if (sectionIndexer == null) {
            return 0;
        } else {
            if(hintIdx <0){
                return 0;
            }
            if(isEmpty()){
              return 0;  
            }
            int section = sectionIndexer.getSectionForPosition(hintIdx);
            final int nextSectionPosition = sectionIndexer.getPositionForSection(section + 1);
            int type = (nextSectionPosition != -1 && hintIdx == nextSectionPosition - 1) ? 2
                    : 1;
            return type;
        }
    }

    public ContactCursorAdapter getCursorAdapter() {
        return this.cursorAdapter;
    }
    
    /**
     * Indexer and row adapter must get the same cursor so that section positions match row
     * positions. The final notify redraws the rows with the new query.
     */
    public void updateCursor(Cursor cursor, String query) {
        this.sectionIndexer.swapCursor(cursor);
        this.cursorAdapter.swapCursor(cursor);
        this.cursorAdapter.setQuery(query);
        notifyDataSetChanged();
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Icon loading is paused only during a fling and resumed in every other state. A touch
        // scroll also hides the keyboard and tells the fragment the keypad is closed.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
            this.loaderController.setPaused(true);
        }
        else{
            this.loaderController.setPaused(false);
            if(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                InputMethodManager imm = (InputMethodManager) fragment.getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fragment.getListView().getWindowToken(), 0);
                ((FragmentContactsList)fragment).setKeypadVisible(false);
            }          
        }

    }



    
    /**
     * A letter tap looks the letter up among the indexer's sections and jumps to that section's
     * first row. Blank letters, and sections whose position comes back as -1, do nothing.
     */
    public void bindAlphabetScroller(AlphabetScroller alphaBar){
        this.sectionIndexer.setScroller(alphaBar);
        
        alphaBar.setOnItemClickListener(new AlphabetScroller.OnItemClickListener() {
            @Override
            public void onItemClick(String character) {
                if (PhoneUtils.isBlank(character)) {
                    return;
                }
                List<Object> sects = Arrays.asList(sectionIndexer.getSections());
                int idx = sects.indexOf(character);
                int position = sectionIndexer.getPositionForSection(idx);
                if(position != -1){
                    
                    int paddingTop = 0;
                    
                    int pinnedHeaderHeight =0 ; 
                    if(cursorAdapter.getItemViewType(position) == 0){
                        pinnedHeaderHeight=0;
                    }
                    else{
                        pinnedHeaderHeight = context.getResources().getDimensionPixelSize(R.dimen.contact_header_height);
                    }
                    
                    // The row and offset are set first. The refresh is posted so that getView
                    // recomputes headers after the list has moved.
                    fragment.getListView().setSelectionFromTop(position, paddingTop + pinnedHeaderHeight);
                    fragment.getListView().post(new Runnable() {
                        
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public int getCount() {
        return cursorAdapter.getCount();
    }
    
    @Override
    public Object getItem(int position) {
        return cursorAdapter.getItem(position);
    }
    
    @Override
    public long getItemId(int position) {
        return cursorAdapter.getItemId(position);
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // Work happens only when the section changes: the list is refreshed and the header text
        // replaced. That lets getView show the previous section's first-row header again and hide
        // the new one's.
        int section = sectionIndexer.getSectionForPosition(position);
        if(section<0){
            return;
        }
        String sectionStr = (String) sectionIndexer.getSections()[section];
        if (!PhoneUtils.equalsNullSafe(currentSection, sectionStr)) {
            // Drop down or press up , afresh the view
            notifyDataSetChanged();
            currentSection = sectionStr;
            ((TextView) header.findViewById(R.id.header_text)).setText(currentSection);
        }
    }


    @Override
    public int getPositionForSection(int section) {
        return this.sectionIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return this.sectionIndexer.getSectionForPosition(position);
    }


    @Override
    public Object[] getSections() {
        return this.sectionIndexer.getSections();
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // The inner adapter builds and binds the row; the header and divider steps run only for
        // rows that have an item.
        View view =this.cursorAdapter.getView(position, convertView, parent);
        if(this.cursorAdapter.getItem(position)!=null){
            // Only a section's first row shows its own header. It uses INVISIBLE while that
            // section is pinned, keeping the space without drawing the title twice; every other
            // row drops the header with GONE.
            int section = this.sectionIndexer.getSectionForPosition(position);
            String key= (String) this.sectionIndexer.getSections()[section];
            TextView header= (TextView) view.findViewById(R.id.header_text);
            
            //set header title
            if(header != null) {
                header.setText(key);
            }
            
            //set header visibility
            if(this.sectionIndexer.getPositionForSection(section)==position){
                if (PhoneUtils.equalsNullSafe(currentSection, key)) {
                    view.findViewById(R.id.header).setVisibility(View.INVISIBLE);
                }
                else{
                    view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                }
            }
            else{
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
            
            //set divider visibility
            if(this.sectionIndexer.getPositionForSection(section+1) == position + 1){
                // The divider is hidden on a section's last row: if a section starts at row 5, row
                // 4 has no divider.
                view.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            }
            else{
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

}
