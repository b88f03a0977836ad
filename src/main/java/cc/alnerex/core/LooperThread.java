package cc.alnerex.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread with its own Looper. Messages sent through getHandler() reach onMessage on this
 * thread; getHandler() is null until the loop has started.
 */
public class LooperThread extends Thread {
    protected final Logger log = LoggerFactory.getLogger(LooperThread.class);

    private volatile Handler handler;
    private Looper looper;
    private boolean quitting;

    public LooperThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            if (quitting) return;
            looper = Looper.myLooper();
            handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    onMessage(msg);
                }
            };
        }
        Looper.loop();
    }

    public Handler getHandler() {
        return handler;
    }

    /** Handles one message; this default only logs it. */
    protected void onMessage(Message msg) {
        log.debug("unhandled message " + msg.what);
    }

    /** Ends the loop after the message being handled; before the loop starts, it never runs. */
    public synchronized void quit2() {
        quitting = true;
        handler = null;
        if (looper != null) looper.quit();
    }
}
