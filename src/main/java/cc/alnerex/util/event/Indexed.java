/*
 * Token subclass pairing an immutable value with a mutable index, which defaults to 0.
 */
package cc.alnerex.util.event;

public class Indexed<E> extends Token {
	public final E value;
	public int index;
	public Indexed (E value) {
		this(value, 0);
	}
	public Indexed (E value, int index) {
		this.value = value;
		this.index = index;
	}
}
