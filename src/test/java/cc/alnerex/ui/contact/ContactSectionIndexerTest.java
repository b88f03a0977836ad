package cc.alnerex.ui.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactSectionIndexerTest {

    private static MatrixCursor names(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        for (int i = 0; i < names.length; i++) {
            cursor.addRow(new Object[] {i, names[i]});
        }
        return cursor;
    }

    @Test
    public void groupsSortedNamesByFirstLetterWithOthersUnderHash() {
        ContactSectionIndexer indexer = new ContactSectionIndexer(names("amy", "Anna", "Bob", "Carl", "Cid", "3M"), 1);

        assertArrayEquals(new Object[] {"A", "B", "C", "#"}, indexer.getSections());
        assertEquals(2, indexer.getPositionForSection(1));
        assertEquals(3, indexer.getPositionForSection(2));
        assertEquals(5, indexer.getPositionForSection(3));
        assertEquals(2, indexer.getSectionForPosition(4));
    }

    @Test
    public void rowsWithADigitOrNoNameAreInTheHashSection() {
        ContactSectionIndexer indexer = new ContactSectionIndexer(names("Amy", "3M", null), 1);

        assertEquals(1, indexer.getSectionForPosition(1));
        assertEquals(1, indexer.getSectionForPosition(2));
    }

    @Test
    public void rebuildsSectionsWhenTheCursorIsSwapped() {
        ContactSectionIndexer indexer = new ContactSectionIndexer(null, 1);
        assertEquals(0, indexer.getSections().length);

        indexer.swapCursor(names("Dan", "Eve"));

        assertArrayEquals(new Object[] {"D", "E"}, indexer.getSections());
        assertEquals(1, indexer.getPositionForSection(1));
    }
}
