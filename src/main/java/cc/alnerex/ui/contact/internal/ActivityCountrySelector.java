/*
 * Lets the user pick a country and returns its ISO code, calling code and name to the caller.
 * onCreate builds the screen and starts LoadCountriesTask, which fills a static list from the
 * platform's ISO countries and shows it. It then starts SortCountriesTask, which adds calling
 * codes and locale-aware sort keys and shows the list again. Both tasks and the search box end in
 * filterCountries, which turns the static list and the current filter into a MatrixCursor for
 * CountryCodeAdapter. The static list outlives the activity until clearCountries resets it, so
 * later openings reuse it instead of rebuilding it.
 */
package cc.alnerex.ui.contact.internal;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.collate.CollatedItem;
import cc.alnerex.emergency.PhoneNumberRules;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.ColorTouchListener;
import cc.alnerex.ui.account.CountryCodeAdapter;
import cc.alnerex.ui.cc.indexer.AlphabetScroller;
import cc.alnerex.ui.cc.indexer.PinnedHeaderListView;
import cc.alnerex.util.PhoneUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityCountrySelector extends BaseActivity {
    
    private static final Logger LOG = LoggerFactory.getLogger(ActivityCountrySelector.class);
    
    /**
     * Column order of the cursor built in filterCountries. The click handler reads ISO, code and
     * name at positions 1, 2 and 3, so the two must stay in step.
     */
    public static class CountryColumns {
        public static final String[] PROJECTION = new String[] {
                BaseColumns._ID,
                "country_iso",
                "country_code",
                "country_name",
                "name_normalized",
            };
    }
    
    /**
     * Shared by all instances and replaced, not edited, by SortCountriesTask. Null means nothing
     * is loaded yet, and filterCountries then does nothing.
     */
    private static ArrayList<CollatedItem> countries;
    /**
     * Current search text; null when the box is empty.
     */
    private String filter;
    private CountryCodeAdapter countryAdapter;
    /**
     * When set from the intent extra, only countries that PhoneNumberRules lists are offered.
     */
    boolean onlyAlnerexOut;
    
    /**
     * Reaches internal SearchView parts through platform resource names. If a part is missing, the
     * failure is caught and the default look stays, so styling never stops the screen from
     * opening.
     */
    private void styleSearchView(final SearchView searchView) {
        try {
            ImageView searchIcon = (ImageView) searchView.findViewById(getResources().getIdentifier("android:id/search_button", null, null));
            searchIcon.setImageResource(R.drawable.btn_search);
            
            View searchPlate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
            searchPlate.setBackgroundResource(android.R.color.transparent);
            
            EditText searchText = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            searchText.setHint(getResources().getString(R.string.hint_search_country));
            searchText.setHintTextColor(getResources().getColor(
                    R.color.new_theme_grey_c));
            searchText.setTextColor(getResources().getColor(
                    R.color.new_theme_grey_a));
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.search_view_text_size));

            ImageView closeButton = (ImageView) searchView
                    .findViewById(getResources().getIdentifier(
                            "android:id/search_close_btn", null, null));
            closeButton.setImageResource(R.drawable.btn_close);
            closeButton.setOnTouchListener(new ColorTouchListener(closeButton,
                    getResources().getColor(R.color.new_theme_grey_a)));
            
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Empty text counts as no filter, and an unchanged filter skips rebuilding the cursor. It
     * always returns true, so the SearchView treats every change as handled.
     */
    private boolean applyFilter(String query) {
        
        if (TextUtils.isEmpty(query)) {
            query = null;
        }
        
        if (filter == null && query == null) {
            return true;
        }
        
        if (filter != null && filter.equals(query)) {
            return true;
        }
        
        filter = query;
        filterCountries();
        return true;
    }
    
    public static void clearCountries() {
        countries = null;
    }
    
    
    /**
     * Wires every view and must run after setContentView, since all views are found in that
     * layout; it ends by starting the background load.
     */
    public void onTriggered() {
        onlyAlnerexOut= this.getIntent().getBooleanExtra("only_alnerex_out_countries", false);
        final TextView title= (TextView) findViewById(R.id.title);
        final SearchView searchView = (SearchView) this.findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    
        styleSearchView(searchView);
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                return applyFilter(newText);                
            }
        });

        findViewById(R.id.search_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // While searching, the title hides and the search view takes the full width; closing
        // restores both. onClose returns false so the SearchView still collapses itself.
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                title.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchView
                        .getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                searchView.setLayoutParams(lp);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {

                title.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchView
                        .getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                searchView.setLayoutParams(lp);
                
                return false;
            }
        });

        // Only a filter already set on this instance is restored into the box.
        if(filter != null) {
            searchView.setIconified(false);
            searchView.setQuery(filter, false);
        }
        
        View backContainer = findViewById(R.id.back_container);
        backContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back leaves the screen only when search is collapsed. Otherwise the text is
                // cleared, which goes through onQueryTextChange and resets the filter, and the
                // search collapses.
                if (searchView.isIconified()) {
                    onBackPressed();
                } else {
                    int searchTextId = searchView.getContext().getResources()
                            .getIdentifier("android:id/search_src_text", null, null);
                    EditText searchTextView = (EditText) searchView
                            .findViewById(searchTextId);
                    searchTextView.getText().clear();
                    searchView.setIconified(true);
                }

            }
        });
        backContainer.setOnTouchListener(new ColorTouchListener(backContainer, getResources().getColor(R.color.grey)));
        
        View.OnTouchListener hideKeyboardListener=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard as a touch starts on the list, and returns false so the list
                // still scrolls and takes clicks.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        };
        findViewById(R.id.country_code_list).setOnTouchListener(hideKeyboardListener);        
        PinnedHeaderListView contacts = (PinnedHeaderListView) findViewById(R.id.country_code_list);
        contacts.setPinnedHeaderView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.um_country_selector_section, contacts, false), 0);
        countryAdapter = new CountryCodeAdapter(this, getLayoutInflater());
        contacts.setAdapter(countryAdapter);
        AlphabetScroller alphabetBar = (AlphabetScroller) findViewById(R.id.indexer_list);
        countryAdapter.bindScroller(alphabetBar, contacts);
        
        // Moves the adapter's cursor to the tapped row and returns columns 1 to 3. The caller's
        // from value is echoed back, or -99 if the caller sent none.
        contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = countryAdapter.getCursor();
                cursor.moveToPosition(position);
                
                Intent intent = new Intent();
                intent.putExtra("country_iso", cursor.getString(1));
                intent.putExtra("country_code", cursor.getInt(2));
                intent.putExtra("country_name", cursor.getString(3));
                intent.putExtra("from", getIntent().getIntExtra("from", -99));
                
                ActivityCountrySelector.this.setResult(RESULT_OK, intent);
                ActivityCountrySelector.this.finish();
            }
            
        });
        
        new LoadCountriesTask().execute();
    }
    
    /**
     * Rebuilds the whole cursor on each call, with the item's place in the list as _id. A row
     * passes when there is no filter, or the lower-cased filter occurs in the name, the ISO code
     * or the plus-prefixed calling code. For example, filter 4 keeps every country whose code
     * contains 4, such as +44, and filter +44 matches that code directly.
     */
    public void filterCountries() {
        if (countries == null) {
            return;
        }
        MatrixCursor cursor = new MatrixCursor(CountryColumns.PROJECTION);
        for(int i=0; i<countries.size(); i++) {
            CollatedItem item = countries.get(i);
            if(onlyAlnerexOut && !PhoneNumberRules.isListed(item.getTitle()))
                continue;
            if(PhoneUtils.isBlank(filter) 
                || item.getTag().toLowerCase().contains(filter.toLowerCase()) 
                || item.getTitle().toLowerCase().contains(filter.toLowerCase())
                || ("+" + item.getIndex()).contains(filter.toLowerCase())) {
                cursor.addRow(new Object[] { i, item.getTitle(), Integer.valueOf(item.getIndex()), item.getTag(), item.getSortKey()});
            }
        }
        
        countryAdapter.updateContacts(cursor);
    }
    
    /**
     * Callers receive RESULT_OK with null data here, unlike a pick, which always sends an intent.
     */
    public void onBackButtonClicked(@SuppressWarnings("unused") View view) {
        
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selector);
        onTriggered();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The event type is derived from the class's simple name, so renaming the class changes it.
     */
    @Override
    protected int getEventTypeId() {
        return ActivityCountrySelector.class.getSimpleName().hashCode();
    }
    
    private class LoadCountriesTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Builds the list only when no earlier screen left one. Each ISO code becomes the title,
         * and its default-locale display name becomes both the name and the sort key; the list is
         * then sorted with CollatedItem's own ordering.
         */
        protected Void loadCountries(Void... data) {
            if (countries == null) {
                String[] countryIsos = Locale.getISOCountries();
                ArrayList<CollatedItem> list = new ArrayList<CollatedItem>(countryIsos.length);
                for(String iso : countryIsos) {
                    CollatedItem item = new CollatedItem(iso);
                    Locale testLocale = new Locale("", iso);
                    String name = testLocale.getDisplayCountry();
                    item.setTag(name);
                    item.setSortKey(name);
                    list.add(item);
                }
                Collections.sort(list);
                countries = list;
            }
            
            return null;
        }
        
        /**
         * Runs on the main thread after loading: the unrefined list is shown at once, then the
         * sort task refines it.
         */
        protected void onCountriesLoaded(Void result) {
            filterCountries();
            (new SortCountriesTask()).execute();
        }
        
        
        @Override
        protected Void doInBackground(Void... data) {
            return loadCountries(data);
        }
        
        
        @Override
        protected void onPostExecute(Void result) {
            onCountriesLoaded(result);
        }
    }
    
    
    private class SortCountriesTask extends AsyncTask<Void, Void, Void> {
        
        private ArrayList<CollatedItem> sortedCountries;
        
        /**
         * Works on new copies, so the shared list keeps its contents until onPostExecute swaps the
         * copy in on the main thread. Each copy takes the region's calling code as its index and a
         * sort key built from its name.
         */
        protected Void sortCountries(@SuppressWarnings("unused") Void... data) {
            final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            boolean isChinaLocale = Locale.getDefault().toString().startsWith("zh");
            ArrayList<CollatedItem> list = new ArrayList<CollatedItem>(countries.size());
            for(CollatedItem source : countries) {
                CollatedItem item = new CollatedItem(source.getTitle());
                item.setTag(source.getTag());
                list.add(item);
                item.setIndex(phoneUtil.getCountryCodeForRegion(item.getTitle()));
                String sort = item.getTag();
                // Outside Chinese locales, accents are removed by NFD decomposition plus stripping
                // of non-ASCII marks, so Åland sorts as Aland. Names whose NFD form keeps the same
                // length use that form unchanged.
                if (!isChinaLocale) {
                    // strip accents so that names sort by their base letters
                    String s = Normalizer.normalize(sort, Normalizer.Form.NFD);
                    if (s.length() != sort.length()) {
                        s = s.replaceAll("[^\\p{ASCII}]", "");
                        if (s.length() <= sort.length()) {
                            sort = s;
                        }
                    } else {
                        sort = s;
                    }
                } else {
                    // Chinese locales sort by the pinyin form of the name.
                    sort = PhoneUtils.toPinyin(sort, PhoneUtils.getRegistry());
                }
                
                item.setSortKey(sort);
            }
            
            // In Chinese locales, items with calling code 886, 853 or 852 take their names from
            // string resources, and their pinyin keys are rebuilt from those names. All other
            // items are skipped by the continue.
            if (isChinaLocale) {
                for(CollatedItem item : list) {
                    if (item.getIndex() == 886) {
                        item.setTag(getString(R.string.country_name_886));
                    } else if (item.getIndex() == 853) {
                        item.setTag(getString(R.string.country_name_853));
                    } else if (item.getIndex() == 852) {
                        item.setTag(getString(R.string.country_name_852));
                    } else {
                        continue;
                    }
                    
                    item.setSortKey(PhoneUtils.toPinyin(item.getTag(), PhoneUtils.getRegistry()));
                }
                
            }
            
            // The copy is sorted with the new keys; onPostExecute publishes it, then filters and
            // shows it again.
            Collections.sort(list);
            sortedCountries = list;
            return null;
        }
        
        /**
         * Publishes the sorted copy and redraws it with the current filter.
         */
        protected void onCountriesSorted(Void result) {
            countries = sortedCountries;
            filterCountries();
        }
        
        
        @Override
        protected Void doInBackground(Void... data) {
            return sortCountries(data);
        }
        
        
        @Override
        protected void onPostExecute(Void result) {
            onCountriesSorted(result);
        }
    }
}
