/*
 * Callback for audio state changes: an on/off flag plus any extra values.
 */
package cc.alnerex.audio;

public interface AudioListener {
    public void onStateChanged(boolean state, Object... values);
}
