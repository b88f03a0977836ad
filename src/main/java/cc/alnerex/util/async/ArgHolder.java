package cc.alnerex.util.async;

/**
 * Carries one value into a {@link Callback} that runs later.
 */
public class ArgHolder {
	public final Object value;

	public ArgHolder(Object value) {
		this.value = value;
	}
}
