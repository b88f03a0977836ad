package cc.alnerex.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of values tagged with one key (e.g. the uids that joined or left one meetup), sent
 * serialised from the daemon to the UI.
 */
public class KeyedList<K extends Serializable, V extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final K key;
    private final ArrayList<V> values;

    public KeyedList(K key, int capacity) {
        this.key = key;
        this.values = new ArrayList<V>(capacity);
    }

    public KeyedList<K, V> append(V value) {
        values.add(value);
        return this;
    }

    public K getKey() {
        return key;
    }

    public List<V> getValues() {
        return values;
    }

    public int size() {
        return values.size();
    }

    public V[] toArray(V[] array) {
        return values.toArray(array);
    }

    @Override
    public String toString() {
        return "KeyedList{" + key + "=" + values + "}";
    }
}
