/*
 * Builds the alive event: the common fields plus uid, with five counters passed through unchanged
 * under fbe, lbe, pl, br and dr.
 */
package cc.alnerex.analytics;

public class AliveEvent extends UserEvent {


    public AliveEvent(
            int uid,
            int fbe,
            int lbe,
            short pl,
            short br,
            short dr
    ) {
        super("alive", uid);

        data.put("fbe", fbe);
        data.put("lbe", lbe);
        data.put("pl", pl);
        data.put("br", br);
        data.put("dr", dr);
    }
}
