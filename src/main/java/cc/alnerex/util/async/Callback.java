package cc.alnerex.util.async;

/**
 * The work a {@link Debouncer} runs once a burst of triggers has settled. An argument given at
 * construction travels with it to {@link #onTrigger()}.
 */
public abstract class Callback {
	private final Object arg;

	public Callback() {
		this(null);
	}

	public Callback(Object arg) {
		this.arg = arg;
	}

	public Object getArg() {
		return arg;
	}

	public abstract void onTrigger();
}
