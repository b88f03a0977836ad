package cc.alnerex.util.event;

/**
 * A listener used by {@link Notifier}.
 * <p>Note that the caller may be concurrent. Also, the context of the call is that of the caller.
 * Thus, handle with care to avoid blocking the caller.
 */
public class Listener {
	/** Initialized only when created. */
	private Token token;
	/**
	 * Leaves the token null; getToken() then returns null.
	 */
	public Listener() { }
	public Listener(Token token) {
		this.token = token;
	}
	
	/**
	 * A callback to notify (on the caller context) that an event has happened.
	 */
	public void onNotify() { }

	public Token getToken() {
		return token;
	}
}
