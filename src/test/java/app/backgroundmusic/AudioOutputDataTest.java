package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputDataTest {

    @Test
    public void savedIdSelectsThatOutputAndUnknownIdsKeepTheCurrentOne() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MediaRouter.RouteInfo route = MediaRouter.getInstance(context).getDefaultRoute();
        AudioOutput speaker = new DefaultAudioOutput(route);
        AudioOutput headset = new WiredHeadsetAudioOutput(route, "Headset");
        AudioOutputData data = new AudioOutputData(false, true, Arrays.asList(headset, speaker), headset);

        assertEquals(route.getId() + "_3", headset.getId());
        assertEquals(route.getId() + "_2", speaker.getId());

        data.selectById(audio, "no-such-output");
        assertSame(headset, data.getCurrentOutput());

        audio.setSpeakerphoneOn(true);
        data.selectById(audio, speaker.getId());
        assertSame(speaker, data.getCurrentOutput());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
