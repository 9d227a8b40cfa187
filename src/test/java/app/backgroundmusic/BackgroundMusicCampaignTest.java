package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.FeatureRest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import scheduler.DefaultSchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicCampaignTest {

    private final List<List<JSONObject>> delivered = new ArrayList<>();
    private final List<String> modes = new ArrayList<>();

    private BackgroundMusicCampaign newCampaign() {
        return new BackgroundMusicCampaign(RuntimeEnvironment.getApplication(), new DefaultSchedulerProvider(),
                (messages, playbackMode, priority) -> {
                    delivered.add(messages);
                    modes.add(playbackMode);
                });
    }

    private static FeatureRest.CampaignItem item(String assetId) {
        FeatureRest.CampaignMessage m = new FeatureRest.CampaignMessage();
        m.assetId = assetId;
        m.AWSS3ID = "ops/" + assetId + ".mp3";
        m.filename = assetId + ".mp3";
        FeatureRest.CampaignItem i = new FeatureRest.CampaignItem();
        i.messages = Collections.singletonList(m);
        return i;
    }

    private static FeatureRest.Campaign everyTracks(int n) {
        FeatureRest.Campaign c = new FeatureRest.Campaign();
        c._id = "camp-1";
        c.updatedAt = "2026-01-01T00:00:00.000Z";
        c.intervalMode = "TRACKS";
        c.intervalValue = n;
        c.playMode = "ROUND_ROBIN";
        c.items = Arrays.asList(item("m1"), item("m2"));
        return c;
    }

    @Test
    public void tracksCampaignFiresEveryNthTrackInRoundRobin() throws Exception {
        BackgroundMusicCampaign campaign = newCampaign();
        campaign.configure(everyTracks(3));
        campaign.onTrackPlayed();
        campaign.onTrackPlayed();
        assertTrue(delivered.isEmpty());
        assertTrue("the next boundary is due", campaign.isNextTrackFireReady());

        campaign.onTrackPlayed();
        assertEquals(1, delivered.size());
        assertEquals("QUEUE", modes.get(0));
        assertEquals("m1", delivered.get(0).get(0).getString("assetId"));
        assertFalse(delivered.get(0).get(0).getString("queuedAt").isEmpty());

        for (int i = 0; i < 3; i++) campaign.onTrackPlayed();
        assertEquals(2, delivered.size());
        assertEquals("m2", delivered.get(1).get(0).getString("assetId"));
    }

    @Test
    public void trackCountSurvivesARestart() {
        BackgroundMusicCampaign first = newCampaign();
        first.configure(everyTracks(3));
        first.onTrackPlayed();
        first.onTrackPlayed();

        BackgroundMusicCampaign restarted = newCampaign();
        restarted.configure(everyTracks(3));
        assertTrue(delivered.isEmpty());
        restarted.onTrackPlayed();
        assertEquals("the stored count of two plus one fires", 1, delivered.size());
    }
}
