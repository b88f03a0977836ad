/*
 * Three session states, each with a numeric value and a short text label.
 */
package cc.alnerex.core;

public enum State {
    IDLE(0, "idle"), RC(1, "rc"), RUNNING(2, "running");
    private int value;
    private String label;

    State(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
