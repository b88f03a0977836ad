package cc.alnerex.service.client;

/**
 * A part of the daemon that ServiceClient starts in order (start), waits for (isReady), stops
 * in order (stop) and asks to log its state (release).
 */
public interface ClientLifecycle {

    void start();

    void stop();

    boolean isReady();

    void release();
}
