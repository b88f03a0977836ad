package cc.alnerex.ui.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.ui.contact.internal.ActivityCountrySelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The country picker's rows: a letter header on the first country of each letter, "+code", and
 * the pinned header pushed away on the last row of a section; the selector's search filters them.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeAdapterTest {
    @Test
    public void headersOnFirstRowOfEachLetterAndPushedOnTheLast() {
        MatrixCursor countries = new MatrixCursor(new String[] {"_id", "iso", "code", "name", "sort_key"});
        countries.addRow(new Object[] {0, "AL", 355, "Albania", "Albania"});
        countries.addRow(new Object[] {1, "DZ", 213, "Algeria", "Algeria"});
        countries.addRow(new Object[] {2, "BE", 32, "Belgium", "Belgium"});
        CountryCodeAdapter adapter = new CountryCodeAdapter(RuntimeEnvironment.getApplication(),
                LayoutInflater.from(RuntimeEnvironment.getApplication()));
        adapter.updateContacts(countries);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);
        TextView firstHeader = first.findViewById(R.id.section_header_text);
        assertEquals(View.VISIBLE, ((View) firstHeader.getParent()).getVisibility());
        assertEquals("A", firstHeader.getText().toString());
        assertEquals(View.GONE, ((View) second.findViewById(R.id.section_header_text).getParent()).getVisibility());
        assertEquals("Algeria", ((TextView) second.findViewById(R.id.name)).getText().toString());
        assertEquals("+213", ((TextView) second.findViewById(R.id.code)).getText().toString());

        assertEquals(1, adapter.getHeaderType(0));
        assertEquals(2, adapter.getHeaderType(1));
        assertEquals(1, adapter.getHeaderType(2));
    }

    @Test
    public void theSelectorsSearchFiltersTheCountries() throws Exception {
        ActivityCountrySelector selector = Robolectric.buildActivity(ActivityCountrySelector.class).setup().get();
        ListView list = selector.findViewById(R.id.country_code_list);
        // the countries load, then get their codes, in the background
        for (int i = 0; i < 500 && (list.getCount() == 0 || ((Cursor) list.getItemAtPosition(0)).getInt(2) == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        selector.findViewById(R.id.search_container).performClick();
        ((SearchView) selector.findViewById(R.id.search_view)).setQuery("germ", false);

        assertEquals(1, list.getCount());
        assertEquals("Germany", ((Cursor) list.getItemAtPosition(0)).getString(3));
        assertEquals(49, ((Cursor) list.getItemAtPosition(0)).getInt(2));
    }
}
