package cc.alnerex.service.client;

/**
 * A part of the daemon that ServiceClient starts in order (start3), waits for (isReady), stops
 * in order (stop2) and asks to log its state (release).
 */
public interface ClientLifecycle {

    void start3();

    void stop2();

    boolean isReady();

    void release();
}
