/*
 * Plays the incoming-call ring (slot 0) and the message sound (slot 1) on the ring stream through
 * one shared MediaPlayer, with vibration alongside. play and stop are synchronized and keep a
 * playing flag per slot. A message sound is dropped while the ring plays, and a ring stops a
 * playing message sound. Stopping a playing slot cancels vibration and releases the player. For
 * the ring, play saves the audio mode and switches to ringtone mode, and stop restores the saved
 * mode.
 */
package cc.alnerex.notice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import cc.alnerex.R;
import cc.alnerex.core.ContextHolder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  ringtone player: for incoming call and message
 *
 */
public class RingtonePlayer extends ContextHolder {
    private static final Logger log= LoggerFactory.getLogger(RingtonePlayer.class);

    private Vibrator vibrator;
    private MediaPlayer player;
    private SoundSlot[] sounds= new SoundSlot[2];
    private AudioManager audioManager;
    private int savedMode = AudioManager.MODE_INVALID;

    /**
     * Gives up audio focus on a permanent loss; gains and transient losses change nothing.
     */
    AudioManager.OnAudioFocusChangeListener focusListener =
        new AudioManager.OnAudioFocusChangeListener() {

            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        audioManager.abandonAudioFocus(focusListener);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        break;
                }
            }
        };

    public RingtonePlayer(Context c) {
        super(c);
        for (int i = 0; i < 2; i++) sounds[i] = new SoundSlot();
        sounds[0].resId= R.raw.ring5;
        sounds[1].resId= R.raw.message2;

        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void vibratePattern(boolean looping) {
        // Vibrator patterns alternate off and on durations in milliseconds. Here that means no
        // delay, 300 on, 200 off, 300 on, then 500 off. Repeat index 0 loops the whole pattern,
        // while -1 runs it once.
        long[] patternRaw= {
            0, 300, 200, 300, 500
        };
        vibrator.vibrate(patternRaw, looping ? 0 : -1);
    }

    public void vibrateAlert() {
        // Runs once: one 300 ms buzz, then three 150 ms buzzes, each after a 500 ms pause.
        long[] patternRaw= {
            0, 300, 500, 150, 500, 150, 500, 150
        };
        vibrator.vibrate(patternRaw, -1);
    }

    public synchronized void stop(final int id) {
        int state= sounds[id].state;
        log.info("stop " + id + " " + state);
        if (state == 0) {
            log.warn("already stopped for sound " + id);
            return;
        }
        // Vibration and the player are shared, so stopping either slot silences both.
        vibrator.cancel();
        releasePlayer();

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (id == 0 && savedMode != audioManager.getMode() && savedMode != AudioManager.MODE_INVALID) {
            audioManager.setMode(savedMode);
        }

        sounds[id].state= 0;
    }

    public synchronized void play(final int id, final boolean looping) {
        // A message sound never interrupts a ring in progress.
        boolean conflict= sounds[0].state != 0 && id == 1;
        int state= sounds[id].state;
        log.info("play " + id + " " + looping + " " + state + " " + conflict);
        if (conflict || state != 0) return;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (id ==0) {
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        }

        Uri uri = Uri.parse("android.resource://cc.alnerex/" + sounds[id].resId);
        try {
            // A message sound still playing is stopped first, since both slots share one player.
            if (sounds[1].state != 0) stop(1);
           ensurePlayer();
            player.setDataSource(context, uri);
            player.setAudioStreamType(AudioManager.STREAM_RING);
            if (!looping) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // A one-shot sound clears its own slot when it finishes, which also
                        // cancels the vibration.
                        stop(id);
                    }
                });
            }
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            player.prepare();
            player.setLooping(looping);
            player.start();

            sounds[id].state = 1;
        } catch (IOException ignored) {
        }

        // Vibration starts even when loading the sound threw an IOException; in that case the slot
        // stays idle.
        vibratePattern(looping);
    }

    public void ensurePlayer() {
        if (player == null) {
            player= new MediaPlayer();
        }
    }

    /**
     * Nulling the released player makes the next ensurePlayer build a new one, because a released
     * MediaPlayer cannot be reused.
     */
    public void releasePlayer() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player= null;
        }
    }

    private class SoundSlot {
        int resId;
        int state;
    }

}
