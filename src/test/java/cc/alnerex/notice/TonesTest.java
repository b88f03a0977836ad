package cc.alnerex.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.robolectric.RuntimeEnvironment;

import cc.alnerex.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TonesTest {

    private Context context;
    private AudioManager audio;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (int id : new int[] {R.raw.dial, R.raw.ringback, R.raw.call_ended, R.raw.busy, R.raw.ring5,
                R.raw.message2}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(context, Uri.parse("android.resource://cc.alnerex/" + id)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Test
    public void onlyDialAndRingbackLeaveTheSpeakerOnWhenStopped() {
        CallTonePlayer tones = new CallTonePlayer(context);
        tones.play(7, false, true);
        assertTrue(audio.isSpeakerphoneOn());
        tones.stop(7);
        assertFalse(audio.isSpeakerphoneOn());

        tones.play(0, true, true);
        tones.stop(0);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void aPromptThatIsNotLoopedReleasesItselfWhenDone() {
        CallTonePlayer tones = new CallTonePlayer(context);
        tones.play(7, false, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void ringingSetsTheRingtoneModeAndMutesMessageSounds() {
        audio.setMode(AudioManager.MODE_NORMAL);
        RingtonePlayer ringer = new RingtonePlayer(context);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        ringer.play(0, true);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertTrue(shadowOf(vibrator).isVibrating());

        // a message sound while ringing is dropped: stopping it changes nothing
        ringer.play(1, false);
        ringer.stop(1);
        assertTrue(shadowOf(vibrator).isVibrating());

        ringer.stop(0);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aCallRingingInWhileAMessageSoundPlaysStillRings() {
        // a player used out of its state throws, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        audio.setMode(AudioManager.MODE_NORMAL);
        RingtonePlayer ringer = new RingtonePlayer(context);

        ringer.play(1, false);
        ringer.play(0, true);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

        ringer.stop(0);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
