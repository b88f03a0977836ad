/*
 * Runs a dedicated looper thread so that every operation on the AudioClient engine executes on
 * that single thread. Each public method checks whether it is already running on this thread. If
 * it is not, it packs its arguments into a Message and posts it to the handler; the handler then
 * calls the same method on the loop thread, where the direct branch calls the engine. The handler
 * is created inside run, so callers on other threads must wait until state reads STATE_READY
 * before calling anything. exit stops the loop and detaches the handler.
 */
package cc.alnerex.service.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cc.alnerex.core.Session;
import cc.alnerex.debug.WatchDog;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VoiceThread extends Thread {
    /**
     * Logs under the AudioClient class, so this thread's entries share that logger's name and
     * level.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AudioClient.class);

    /**
     * Null until run executes; it is created there so that it binds to this thread's Looper.
     */
    private VoiceHandler handler;
    /**
     * May be null, so every use of it is guarded by a null check.
     */
    private WatchDog debug = WatchDog.getInstance();
    /**
     * Volatile because other threads read it and exit writes it from either side; an off-thread
     * exit sets STATE_BYE_BYE at once, and the later on-thread exit sets STATE_NOT_READY.
     */
    volatile int state = STATE_NOT_READY;
    private AudioClient engine;

    static final int STATE_NOT_READY = 0;
    static final int STATE_READY     = 1;
    static final int STATE_BYE_BYE   = 2;

    /**
     * Message codes are only compared inside VoiceHandler.handleMessage, so they just need to be
     * distinct from each other.
     */
    private static final int MSG_EXIT               = 1099;

    private static final int MSG_JOIN               = 1005;
    private static final int MSG_QUIT               = 1006;
    private static final int MSG_SET_PARAMETER      = 1007;
    private static final int MSG_MUTE               = 1004;
    private static final int MSG_RECAP              = 1009;
    private static final int MSG_SET_SPEAKER_DEVICE = 1010;
    private static final int MSG_START_ECHO_TEST    = 1011;
    private static final int MSG_STOP_ECHO_TEST     = 1012;
    private static final int MSG_SET_PROFILE        = 1013;

    private static final int MSG_MIX                = 1014;
    private static final int MSG_MUTE_REMOTE        = 1015;

    private static final int MSG_RECREATE_ENGINE    = 1016;
    private static final int MSG_SET_VOLUME         = 1017;

    /** Error code reported when audio focus could not be acquired. */
    private static final int ERROR_AUDIO_FOCUS      = 13;

    public VoiceThread(AudioClient engine) {
        long id = getId();
        // Names the thread after its id, so thread id 42 yields "VoiceThread-42".
        setName(VoiceThread.class.getSimpleName() + '-' + id);
        this.engine = engine;
    }

    /** Exit voice thread */
    public final void exit() {
        // Off-thread, MSG_EXIT is queued behind any messages already posted, so those run first.
        // On-thread, the looper is quit and the handler detached, so nothing more is dispatched to
        // this object.
        if (Thread.currentThread() != this) {
            LOG.debug("exit() - exit voice thread asynchronously");
            state = STATE_BYE_BYE;
            handler.sendEmptyMessage(MSG_EXIT);
            return;
        } else {
            state = STATE_NOT_READY;
            LOG.debug("exit() > start");
            if (debug != null) {
                debug.unregisterCurrentThread();
            }
            // Looper.quit ends Looper.loop in run, letting the thread finish; messages still
            // pending in the queue are discarded.
            Looper.myLooper().quit();
            handler.release();
            LOG.info("exit() > end");
        }
    }

    public void join2(String token, String session) {
        if (Thread.currentThread() != this) {
            LOG.debug("join() - join voice server asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_JOIN;
            // Both strings travel in one array in the order token, session; the handler unpacks
            // m[0] and m[1] in that order.
            msg.obj = new String[] { token, session };
            handler.sendMessage(msg);
            return;
        } else if (engine.acquireAudioFocus()) {
            engine.onAudioTokenReady(token, session);
        } else {
            engine.serviceClient.sendPayload(49, ERROR_AUDIO_FOCUS);
        }
    }

    public void quit(Session call) {
        if (Thread.currentThread() != this) {
            LOG.debug("quit() - disconnect from voice server asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_QUIT;
            msg.obj = call;
            handler.sendMessage(msg);
            return;
        } else {
            // The session is quit first and audio focus is released only afterwards.
            engine.doQuit(call);
            engine.releaseAudioFocus();
        }
    }

    public void setParameter(String param) {
        if (Thread.currentThread() != this) {
            LOG.debug("setParameter() - set parameter for device asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_SET_PARAMETER;
            Bundle d = new Bundle();
            // The key "parameter" must match the one read in handleMessage, or the engine receives
            // null.
            d.putString("parameter", param);
            msg.setData(d);
            handler.sendMessage(msg);
            return;
        } else {
            engine.setMuteLocal(param);
        }
    }

    public void setProfile(String key, Serializable object) {
        if (Thread.currentThread() != this) {
            LOG.debug("setProfile() - set profile for device asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_SET_PROFILE;
            Bundle d = new Bundle();
            d.putString("key", key);
            // The value goes in as a Serializable under "value", and the key is stored under
            // "key"; handleMessage reads both names back.
            d.putSerializable("value", object);
            msg.setData(d);
            handler.sendMessage(msg);
            return;
        } else {
            engine.putExtraProfile(key, object);
        }
    }

    public final void mute(boolean on, boolean silent) {
        if (Thread.currentThread() != this) {
            LOG.debug("mute() - mute audio source asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_MUTE;
            // Booleans are packed into the int fields as 1 or 0, and the handler restores them by
            // comparing with 1.
            msg.arg1 = on ? 1 : 0;
            msg.arg2 = silent ? 1 : 0;
            handler.sendMessage(msg);
            return;
        } else {
            engine.doMuteSession(on, silent);
        }
    }

    public final void muteRemote(int uid, boolean mute) {
        if (Thread.currentThread() != this) {
            LOG.debug("mute() - mute remote audio source asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_MUTE_REMOTE;
            // The uid travels unchanged in arg1, so any int value survives the hop.
            msg.arg1 = uid;
            msg.arg2 = mute ? 1 : 0;
            handler.sendMessage(msg);
            return;
        } else {
            engine.doMuteRemote(uid, mute);
        }
    }

    public void mix(int count) {
        if (Thread.currentThread() != this) {
            LOG.debug("mix() - mix data asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_MIX;
            // The count is carried in arg1 and handed to engine.onRouteChanged on the loop thread.
            msg.arg1 = count;
            handler.sendMessage(msg);
            return;
        } else {
            engine.onRouteChanged(count);
        }
    }

    public void recap() {
        if (Thread.currentThread() != this) {
            LOG.debug("recap() - recap asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_RECAP;
            handler.sendMessage(msg);
            return;
        } else {
            engine.doRecap();
        }
    }

    public void setSpeaker() {
        if (Thread.currentThread() != this) {
            LOG.debug("setSpeaker() - set speaker for device asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_SET_SPEAKER_DEVICE;
            handler.sendMessage(msg);
            return;
        } else {
            engine.updateAudioSink();
        }
    }

    public void startEchoTest() {
        if (Thread.currentThread() != this) {
            LOG.debug("startEchoTest asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_START_ECHO_TEST;
            handler.sendMessage(msg);
            return;
        } else if (engine.acquireAudioFocus()) {
            engine.startEchoTest();
        } else {
            engine.serviceClient.sendPayload(49, ERROR_AUDIO_FOCUS);
        }
    }

    public void stopEchoTest() {
        if (Thread.currentThread() != this) {
            LOG.debug("stopEchoTest asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_STOP_ECHO_TEST;
            handler.sendMessage(msg);
            return;
        } else {
            // Stops the test before releasing audio focus, the reverse of the order in which
            // startEchoTest acquired them.
            engine.stopEchoTest();
            engine.releaseAudioFocus();
        }
    }

    public void setVolume(int value) {
        if (Thread.currentThread() != this) {
            Message msg = Message.obtain();
            msg.what = MSG_SET_VOLUME;
            msg.arg1 = value;
            handler.sendMessage(msg);
            return;
        } else {
            engine.applyVolume(value);
        }
    }

    public void recreate() {
        if (Thread.currentThread() != this) {
            LOG.debug("recreate() - recreate engine asynchronously");
            Message msg = Message.obtain();
            msg.what = MSG_RECREATE_ENGINE;
            handler.sendMessage(msg);
            return;
        } else {
            engine.recreateEngine();
        }
    }

    @Override
    public void run() {
        LOG.trace("start to run");

        // Looper.prepare must run before the handler is built, because a Handler created without
        // an explicit looper binds to the current thread's Looper and fails if there is none.
        Looper.prepare();
        handler = new VoiceHandler(this);
        if (debug != null) {
        }
        // The handler is assigned before this volatile write, so another thread that reads
        // STATE_READY is guaranteed to see a non-null handler.
        state = STATE_READY;
        // Blocks here dispatching messages until exit quits the looper.
        Looper.loop();
    }

    /**
     * A static class with an explicit back reference, so that release can cut the link to the
     * thread.
     */
    private static final class VoiceHandler extends Handler {
        private VoiceThread th;

        VoiceHandler(VoiceThread t) {
            th = t;
        }

        public void release() {
            th = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // After release, any message still delivered is dropped with a warning rather than
            // failing on a null reference.
            if (th == null) {
                LOG.warn("handler is already released!");
                return;
            }
            // Each case calls back into the public method; since this code runs on the loop
            // thread, the method takes its direct branch and does not post again.
            switch (msg.what) {
            case MSG_SET_SPEAKER_DEVICE:
                th.setSpeaker();
                break;
            case MSG_RECAP:
                th.recap();
                break;
            case MSG_MUTE:
                th.mute(msg.arg1 == 1, msg.arg2 == 1);
                break;
            case MSG_JOIN:
                // The cast holds only because join2 is the single sender of MSG_JOIN and always
                // sends a two-element String array.
                String[] m = (String[]) msg.obj;
                th.join2(m[0], m[1]);
                break;
            case MSG_QUIT:
                th.quit((Session) msg.obj);
                break;
            case MSG_SET_PARAMETER:
                th.setParameter(msg.getData().getString("parameter"));
                break;
            case MSG_EXIT:
                th.exit();
                break;
            case MSG_START_ECHO_TEST:
                th.startEchoTest();
                break;
            case MSG_STOP_ECHO_TEST:
                th.stopEchoTest();
                break;
            case MSG_RECREATE_ENGINE:
                th.recreate();
                break;
            case MSG_SET_PROFILE:
                // Reads back the key and the Serializable value that setProfile stored in the
                // Bundle.
                th.setProfile(msg.getData().getString("key"), msg.getData().getSerializable("value"));
                break;
            case MSG_MIX:
                th.mix(msg.arg1);
                break;
            case MSG_SET_VOLUME:
                th.setVolume(msg.arg1);
                break;
            case MSG_MUTE_REMOTE:
                th.muteRemote(msg.arg1, msg.arg2 == 1);
                break;
            // Unrecognised codes are logged and ignored, so a stray message cannot stop the loop.
            default:
                LOG.warn("can not handle this type of message so far " + msg.what);
                break;
            }
        }
    }
}
