/*
 * Plays in-call tones (dialing, ringback, call ended and spoken status prompts) through one shared
 * MediaPlayer on the voice-call stream, switching the speakerphone as asked. Each tone index has a
 * slot holding its raw resource and a playing flag, and play starts a tone only when its slot is
 * idle. release is reached through init, stop or playback completion; it tears down the player,
 * clears every slot and turns off a speakerphone that was switched on for a prompt. Since play
 * calls init before starting, a new tone always ends the previous one.
 */
package cc.alnerex.notice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import cc.alnerex.R;
import cc.alnerex.core.ContextHolder;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallTonePlayer extends ContextHolder {
    private static final Logger log= LoggerFactory.getLogger(CallTonePlayer.class);

    private MediaPlayer player;
    private ToneSlot[] tones =new ToneSlot[11];
    private AudioManager audioManager;
    private boolean speakerOn;

    public CallTonePlayer(final Context c) {
        super(c);
        for (int i = 0; i < 11; i++) tones[i] = new ToneSlot();
        tones[0].resId= R.raw.dial;
        tones[1].resId= R.raw.ringback;
        tones[7].resId= R.raw.call_ended;

        // The spoken prompts (2 to 6 and 8) use Simplified Chinese recordings only when the
        // default locale equals Locale.CHINA exactly. Indices 5 and 6 share the busy recording.
        if (Locale.getDefault().equals(Locale.CHINA)) {
            tones[2].resId= R.raw.not_available_zh_cn;
            tones[3].resId= R.raw.offline_zh_cn;
            tones[4].resId= R.raw.no_answer_zh_cn;
            tones[5].resId= R.raw.busy_zh_cn;
            tones[6].resId= R.raw.busy_zh_cn;
            tones[8].resId = R.raw.trial_call_ended_zh_cn;
        } else {
            tones[2].resId= R.raw.not_available;
            tones[3].resId= R.raw.offline;
            tones[4].resId= R.raw.no_answer;
            tones[5].resId= R.raw.busy;
            tones[6].resId= R.raw.busy;
            tones[8].resId = R.raw.trial_call_ended;
        }
    }

    /**
     * Releasing first stops any tone still playing and yields a fresh MediaPlayer in the idle
     * state that setDataSource needs.
     */
    public void init() {
        release();
        if (player == null) {
            player = new MediaPlayer();
        }

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    public void stop(int id) {
        int state= tones[id].state;
        log.info("stop " + id + " " + state);
        if (state == 0) {
            log.warn("already stopped for sound " + id);
            return;
        }
        // release clears every slot, not just this one, because all slots share one player.
        release();
    }

    public void play(int id, boolean looping, boolean speakerphoneOn) {
        int state= tones[id].state;
        log.info("play " + id + " " + looping + " " + state + " " + speakerphoneOn);
        if (state != 0) return;

        Uri uri = Uri.parse("android.resource://cc.alnerex/" + tones[id].resId);
        try {
            init();

            audioManager.setSpeakerphoneOn(speakerphoneOn);
            // speakerOn becomes true only for prompt tones. release therefore turns the
            // speakerphone off after those, but leaves it on after dial (0) or ringback (1).
            if (speakerphoneOn) speakerOn = (id != 0 && id != 1);


            player.setDataSource(context, uri);
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            if (!looping) {
                // When a one-shot tone ends, stopping each prompt index releases the player
                // through whichever slot is marked playing; the other calls only log a warning.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        stop(2);
                        stop(3);
                        stop(4);
                        stop(5);
                        stop(6);
                        stop(7);
                        stop(8);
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

            // A slot is marked playing only after start succeeds. On an IOException it stays idle,
            // so a later play can retry.
            tones[id].state = 1;
        } catch (IOException ignored) {
        }
    }

    public void release() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player= null;
        }

        for (ToneSlot tone : tones) {
            tone.state = 0;
        }

        if (audioManager != null && speakerOn) {
            audioManager.setSpeakerphoneOn(false);
            speakerOn = false;
        }
    }

    private class ToneSlot {
        int resId;
        int state;
    }
}
