package cc.alnerex.stubs.sigserver;

import java.util.Map;

/**
 * Part of the signalling server stand-in: the accounts that the API server issued, which the
 * signalling server reads and never changes. The API server stand-in holds them; anything that
 * knows the signed-in accounts may implement this.
 */
public interface Accounts {
    /** True when ticket is a live ticket (the API token) of uid. */
    boolean signedIn(int uid, String ticket);

    /** True when ticket was a ticket of uid that a later sign-in of the account replaced. */
    boolean replaced(int uid, String ticket);

    /** The path of the photo that uid uploaded last, or null. */
    String picPath(int uid);

    /** Every registered phone number with its uid. */
    Map<String, Integer> numbers();
}
