package cc.alnerex.debug;

/**
 * Stand-in for the daemon's native debugging helper (its library is not in the repo): set up and
 * torn down with BKService, it does nothing here.
 */
public final class NativeTool {
    private static final NativeTool instance = new NativeTool();

    private NativeTool() {
    }

    public static NativeTool getInstance() {
        return instance;
    }

    public void setUp() {
    }

    public void tearDown() {
    }
}
