package cc.alnerex.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands audio device events from the receivers to the registered listeners. The first value is
 * the event code: 2 for a bluetooth headset (the device follows when it connects), 1 for a wired
 * headset.
 */
public final class AudioEventDispatcher implements AudioListener {

    private static final AudioEventDispatcher instance = new AudioEventDispatcher();

    private final List<AudioListener> listeners = new CopyOnWriteArrayList<AudioListener>();

    private AudioEventDispatcher() {}

    public static AudioEventDispatcher getInstance() {
        return instance;
    }

    public void registerListener(AudioListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(AudioListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStateChanged(boolean state, Object... values) {
        for (AudioListener listener : listeners) {
            listener.onStateChanged(state, values);
        }
    }
}
