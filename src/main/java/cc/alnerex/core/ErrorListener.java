package cc.alnerex.core;

/**
 * Told when a step of a task fails; the code names the step.
 */
public interface ErrorListener {

    enum ErrorCode {
        START_FAILED,
        SAVE_FAILED,
        STOP_FAILED
    }

    void onError(ErrorCode reason);
}
