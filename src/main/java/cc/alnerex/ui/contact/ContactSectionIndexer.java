/*
 * Splits a cursor sorted by a name column into first-letter sections and maps between section
 * indexes and row positions for fast scrolling. Each section key is an uppercased first letter, or
 * "#" for anything else. Sections are collected by bisecting the cursor, and positions are found
 * by binary search and cached per section text. The code assumes rows with the same key are
 * contiguous and that "#" rows come last. Registered as an observer on its cursor, it drops the
 * cache on any change; swapCursor moves that registration and rebuilds the sections, pushing them
 * to an attached AlphabetScroller.
 */
package cc.alnerex.ui.contact;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.widget.SectionIndexer;

import cc.alnerex.ui.cc.indexer.AlphabetScroller;
import cc.alnerex.util.PhoneUtils;

import java.text.Collator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is class responsible for collecting the information about sections
 * and provide the mapping between the positions in each section.
 */
public class ContactSectionIndexer extends DataSetObserver implements SectionIndexer {
  private static final Logger logger = LoggerFactory.getLogger(ContactSectionIndexer.class);

  /** Stores the available sections */
  private String[] sections;
  /** Stores the number of sections */
  private int sectionCount;
  protected Cursor cursor;
  protected int nameColumn;
  private HashMap<String, Integer> positionCache;
  private AlphabetScroller scroller;
  private Collator collator;

  /** Constructor that get argument for the cursor and the column. */
  public ContactSectionIndexer(Cursor cursor, int column) {
    this.cursor = cursor;
    nameColumn = column;
    buildSections(cursor);
    positionCache = new HashMap<String, Integer>();
    if (cursor != null) {
      cursor.registerDataSetObserver(this);
    }
    collator = Collator.getInstance();
    collator.setStrength(Collator.PRIMARY);
  }

  /**
   * Compares only the first character of key1 with the whole of key2, and an empty key1 counts as
   * " ". "#" ranks after every other key: ("#", "A") gives 1 and ("B", "#") gives -1. Other keys
   * use the PRIMARY-strength Collator, so case and accents are ignored and "É" equals "E".
   */
  private int compareSectionKeys(String key1, String key2) {
    String ks = key1.length() == 0 ? " " : key1.substring(0, 1);
    if (PhoneUtils.equalsNullSafe(ks, key2)) {
      return 0;
    } else if (PhoneUtils.equalsNullSafe(ks, "#")) {
      return 1;
    } else if (PhoneUtils.equalsNullSafe(key2, "#")) {
      return -1;
    } else {
      return collator.compare(ks, key2);
    }
  }

  /** Method used to map the sections in the cursor to sections. */
  private String getSectionKey(String name) {
    String key;
    if (!PhoneUtils.isBlank(name)) {
      char ch = name.charAt(0);
      if (ch >= 'A' && ch <= 'Z' || ch >= 'a' &&  ch <= 'z' || ch > 127) {
        key = Character.toString(Character.toUpperCase(ch));
      } else {
        key = "#";
      }
    } else {
      key = "#";
    }
    return key;
  }

  /**
   * Method used to map the sections in the cursors to sections from character
   * list .
   */
  private void collectSections(Cursor cur, int startPos, int endPos, List<String> sectionList) {
    cur.moveToPosition(startPos);
    String nameValue = cur.getString(nameColumn);
    String startKey = getSectionKey(nameValue);
    if (startPos == endPos) {
      if (sectionList.contains(startKey)) {
        return;
      }
    } else {
      cur.moveToPosition(endPos);
      nameValue = cur.getString(nameColumn);
      String endKey = getSectionKey(nameValue);
      if (PhoneUtils.equalsNullSafe(startKey, endKey)) {
        if (sectionList.contains(startKey)) {
          return;
        }
      } else if (endPos == startPos + 1) {
        if (!sectionList.contains(startKey)) {
          sectionList.add(startKey);
        }
        if (!sectionList.contains(endKey)) {
          sectionList.add(endKey);
        }
        return;
      } else {
        int newPos = (startPos + endPos) / 2;
        collectSections(cur, startPos, newPos, sectionList);
        collectSections(cur, newPos + 1, endPos, sectionList);
        return;
      }
    }
    sectionList.add(startKey);
  }

  /** Method that sets the current cursor to the indexer */
  public void swapCursor(Cursor newCursor) {
    // The old cursor is unregistered first, so only the current cursor's changes clear the cache.
    // The cache is emptied because its positions belong to the old rows.
    if (cursor != null) {
      cursor.unregisterDataSetObserver(this);
    }
    cursor = newCursor;
    if (cursor != null) {
      cursor.registerDataSetObserver(this);
    }
    positionCache.clear();
    buildSections(newCursor);
  }

  /** Method to set the {@link AlphabetScroller} instance. */
  public void setScroller(AlphabetScroller scroller) {
    this.scroller = scroller;
    // Pushes the current sections at once; later buildSections calls push them again.
    this.scroller.setSections(sections);
  }

  /** Method that builds the available sections from the cursor. */
  public void buildSections(Cursor cur) {
    List<String> sectionList = new LinkedList<String>();
    if (cur != null && cur.getCount() > 0) {
      collectSections(cur, 0, cur.getCount() - 1, sectionList);
    }
    sectionCount = sectionList.size();
    sections = sectionList.toArray(new String[sectionCount]);
    if (scroller != null) {
      scroller.setSections(sections);
    }
  }

  @Override
  public int getPositionForSection(int sectionIndex) {
    HashMap<String, Integer> cache = positionCache;
    int retval;
    if (cursor == null || sectionCount == 0) {
      return 0;
    } else if (sectionIndex <= 0) {
      return 0;
    }
    int savedPos = cursor.getPosition();
    int count = cursor.getCount();
    retval = count;
    if (sectionIndex >= sectionCount) {
      sectionIndex = sectionCount - 1;
    }
    String sectionText = sections[sectionIndex];
    // check for saved position; a negative value is only an upper bound
    int start;
    if (cache.containsKey(sectionText)) {
      start = cache.get(sectionText);
    } else {
      start = Integer.MIN_VALUE;
    }
    if (Integer.MIN_VALUE != start) {
      if (start >= 0) {
        return start;
      } else {
        retval = -start;
      }
    }
    if (sectionIndex > 0) {
      String keyPrev = sections[sectionIndex - 1];
      int startPrev = cache.containsKey(keyPrev)
          ? cache.get(keyPrev) : Integer.MIN_VALUE;
      if (startPrev != Integer.MIN_VALUE) {
        start = Math.abs(startPrev);
      } else {
        start = 0;
      }
    } else {
      start = 0;
    }
    // binary search for the first row of the section
    int middle = (start + retval) / 2;
    while (middle < retval) {
      cursor.moveToPosition(middle);
      String value = cursor.getString(nameColumn);
      if (value == null) {
        if (middle == 0) {
          break;
        }
        middle--;
        continue;
      }
      String mkey = getSectionKey(value);
      int diff = compareSectionKeys(mkey, sectionText);
      if (diff != 0) {
        if (diff < 0) {
          start = middle + 1;
          if (start >= count) {
            middle = count;
            break;
          }
        } else {
          retval = middle;
        }
      } else {
        if (start == middle) {
          break;
        } else {
          retval = middle;
        }
      }
      middle = (start + retval) / 2;
    }
    cache.put(sectionText, middle);
    cursor.moveToPosition(savedPos);
    return middle;
  }

  @Override
  public int getSectionForPosition(int position) {
    int savedPos = cursor.getPosition();
    cursor.moveToPosition(position);
    String name = cursor.getString(nameColumn);
    cursor.moveToPosition(savedPos);
    for (int i = 0; i < sectionCount; i++) {
      if (compareSectionKeys(getSectionKey(name), sections[i]) == 0) {
        return i;
      }
    }
    return 0;
  }

  @Override
  public Object[] getSections() {
    return sections;
  }

  @Override
  public void onChanged() {
    super.onChanged();
    // A data change can shift rows, so every cached section start is discarded.
    positionCache.clear();
  }

  @Override
  public void onInvalidated() {
    super.onInvalidated();
    positionCache.clear();
  }
}
