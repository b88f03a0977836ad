package cc.alnerex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The list behind a screen's adapter: the adapter reads getItems() directly, so changes here show
 * at its next refresh. It holds at most capacity items; inserts past that drop the last ones.
 */
public class PagedList<T> implements Iterable<T> {
    private final int capacity;
    private final int pageSize;
    private final List<T> items = new ArrayList<T>();

    /** pageSize is how many items one page of the screen shows. */
    public PagedList(int capacity, int pageSize) {
        this.capacity = capacity;
        this.pageSize = pageSize;
    }

    public List<T> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public T get(int index) {
        return items.get(index);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    /** Adds the values at the end, in their order. */
    public void insertAll(Collection<? extends T> values) {
        items.addAll(values);
        trim();
    }

    public void append(T value) {
        items.add(value);
        trim();
    }

    public void insert(int index, T value) {
        items.add(index, value);
        trim();
    }

    /** Inserts value before the first item that sorts after it; items must be Comparable. */
    @SuppressWarnings("unchecked")
    public void insertSorted(T value) {
        int index = 0;
        while (index < items.size() && ((Comparable<Object>) items.get(index)).compareTo(value) <= 0) {
            index++;
        }
        insert(index, value);
    }

    /** Puts the items back in their natural order, after some of them changed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void reload() {
        Collections.sort((List) items);
    }

    private void trim() {
        while (items.size() > capacity) {
            items.remove(items.size() - 1);
        }
    }
}
