package cc.alnerex.collate;

/**
 * One entry of a list sorted for display: a title (a country's ISO code), a display name in the
 * tag, a number in the index (its calling code), and the key it sorts by.
 */
public class CollatedItem implements Comparable<CollatedItem> {
	private final String title;
	private String tag;
	private int index;
	private String sortKey;

	public CollatedItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/** By sort key, ignoring case; an item without a key sorts first. */
	@Override
	public int compareTo(CollatedItem other) {
		if (sortKey == null || other.sortKey == null) {
			return sortKey == null ? (other.sortKey == null ? 0 : -1) : 1;
		}
		return sortKey.compareToIgnoreCase(other.sortKey);
	}
}
