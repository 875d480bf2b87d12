/*
 * Runs AdsPlayerView through the example app's calls against two local HTTP servers and checks its
 * fields, visible parts and reported events. Each test shows a view and requests a tag. It then
 * steps Robolectric's clock through until() until a condition holds, reading the event names the
 * listener has collected. Both servers start once and serve every test.
 */
package player.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.sun.net.httpserver.HttpServer;
import com.vcc.playerads.R;
import com.vcc.playerads.models.AdsModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import player.ads.example.ExampleRun;
import player.ads.internal.util.AdsConstants;
import player.ads.internal.util.XmlUtils;
import stubs.AdServer;

/**
 * Each job of the view as the example app runs it, with the stand-in ad server's tags and video
 * (stubs/) and the tags of the error cases (src/test/resources/tags) served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsPlayerViewTest {
    private static HttpServer stubs;
    private static HttpServer tags;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty event list.
     */
    private final ExampleRun app = new ExampleRun();

    @BeforeClass
    public static void serve() throws IOException {
        stubs = AdServer.start(0, Paths.get("stubs"));
        tags = AdServer.start(0, Paths.get("src/test/resources/tags"));
    }

    @AfterClass
    public static void stopServing() {
        // A delay of 0 stops each server at once.
        stubs.stop(0);
        tags.stop(0);
    }

    /**
     * Uses the port actually bound, which need not be 8089.
     */
    private static String url(HttpServer server, String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private AdsPlayerView play(String adTagUrl, int contentMillis) {
        app.show(contentMillis);
        app.request(adTagUrl);
        return app.view;
    }

    /**
     * Allows up to 60 s of the simulated clock, in 50 ms steps. It returns false instead of
     * failing, so callers wrap it in assertTrue.
     */
    private boolean until(BooleanSupplier done) throws InterruptedException {
        return app.runUntil(done, 60000);
    }

    /**
     * Some events, such as alladscompleted, come more than once in a test, so tests count
     * occurrences.
     */
    private int count(String event) {
        return Collections.frequency(app.events, event);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void showsTheViewWithTheAdPartsHidden() {
        AdsPlayerView view = app.show(30000);
        for (View part : new View[] {view.adsContainer, view.loadingProgressBar, view.adsTitleText,
                view.adsCountText, view.learnMoreText, view.skipText, view.muteImage,
                view.contentProgressBar, view.beforeAdsLayout}) {
            // Before any request, every ad part is hidden.
            assertEquals(View.GONE, part.getVisibility());
        }
        // The countdown ring and its caption sit inside beforeAdsLayout, so showing or hiding that
        // layout covers both.
        assertEquals(view.beforeAdsLayout, view.timeBeforeProgress.getParent());
        assertEquals(view.beforeAdsLayout, view.findViewById(R.id.text_ads_will_show).getParent());
        assertEquals(Player.STATE_IDLE, view.player.getPlaybackState());
        assertTrue(view.dataSourceFactory instanceof CacheDataSourceFactory);
        assertNotNull(view.adCache);
    }

    @Test
    public void loadsAVastTagUnderTheCurrentOffset() throws Exception {
        AdsPlayerView view = app.show(600000);
        // With an offset of 15 s, a plain VAST tag files all its ads under "00:00:15", the
        // HH:MM:SS form.
        view.setCurrentOffset(15);
        app.request(url(stubs, "vast.xml"));
        assertTrue(until(() -> app.events.contains("gotAds")));
        assertEquals(Arrays.asList("00:00:15"), view.getSortedOffsets());
        List<AdsModel> ads = view.adsByOffset.get("00:00:15");
        assertEquals(3, ads.size());
        assertEquals("Fresh bread", ads.get(1).getAdsTitles());
        // The content clock only runs after resume(), so a position past one second shows the view
        // let the content play.
        assertTrue(until(() -> app.content.getCurentTime() > 1000));
    }

    @Test
    public void loadsAVmapSchedule() throws Exception {
        AdsPlayerView view = play(url(stubs, "vmap.xml"), 30000);
        assertTrue(until(() -> app.events.contains("gotAds")));
        // A VMAP tag yields keys ordered start, then timed offsets, then end.
        assertEquals(Arrays.asList("start", "00:00:10", "end"), view.getSortedOffsets());
        assertEquals("Sunny holidays", view.adsByOffset.get("00:00:10").get(0).getAdsTitles());
    }

    @Test
    public void reportsNoAdsForAnEmptyTagOrABadAnswer() throws Exception {
        AdsPlayerView view = app.show(30000);
        app.request("");
        // An empty address is reported as linkRequestEmpty. The test waits for requestInProgress
        // to clear before starting another request.
        assertTrue(until(() -> app.events.contains("linkRequestEmpty") && !view.requestInProgress));
        // A file the server lacks gets a 404, and ad.mp4 is not XML; both must end as noAdsToShow.
        for (String tag : new String[] {url(stubs, "missing.xml"), url(stubs, "ad.mp4")}) {
            // The count is taken before each request, so the wait needs a fresh report, not the
            // previous one.
            int reported = count("noAdsToShow");
            app.request(tag);
            assertTrue(until(() -> count("noAdsToShow") > reported && !view.requestInProgress));
        }
        assertTrue(view.adsByOffset.isEmpty());
        assertTrue(until(() -> app.content.getCurentTime() > 1000));
    }

    @Test
    public void storesABreakAtTheContentsEndAsEndAndBreaksAtOneOffsetTogether() throws Exception {
        AdsPlayerView view = play(url(tags, "breaks.xml"), 30000);
        assertTrue(until(() -> app.events.contains("gotAds")));
        // A break at the content's end is filed as "end", and two breaks at one offset share a
        // single list of two ads.
        assertEquals(Arrays.asList("start", "00:00:10", "end"), view.getSortedOffsets());
        assertEquals(2, view.adsByOffset.get("00:00:10").size());
    }

    @Test
    public void picksTheMediaFileAndItsSource() throws Exception {
        AdsPlayerView view = app.show(30000);
        // The tag is read straight from disk, not through the server, so its links keep port 8089,
        // and the expected addresses below use it as written.
        AdsModel ad = new AdsModel(XmlUtils.parse(new String(Files.readAllBytes(Paths.get("stubs/break.xml")),
                StandardCharsets.UTF_8)));
        String large = "http://127.0.0.1:8089/ad.mp4?size=large";
        // At 160x90 the choice follows hasVastMedia: true gives the large file and false the plain
        // one. At 1920x1080 the large one returns even with the flag false.
        view.hasVastMedia = true;
        view.layout(0, 0, 160, 90);
        assertEquals(large, view.getMediaUrl(ad));
        view.hasVastMedia = false;
        assertEquals("http://127.0.0.1:8089/ad.mp4", view.getMediaUrl(ad));
        view.layout(0, 0, 1920, 1080);
        assertEquals(large, view.getMediaUrl(ad));

        // The source type follows the address: .mpd gives DASH, .m3u8 HLS, .ism/Manifest Smooth
        // Streaming, anything else progressive, and an empty address gives null.
        assertTrue(view.createMediaSource2("http://h/a.mpd") instanceof DashMediaSource);
        assertTrue(view.createMediaSource2("http://h/a.m3u8") instanceof HlsMediaSource);
        assertTrue(view.createMediaSource2("http://h/a.ism/Manifest") instanceof SsMediaSource);
        assertTrue(view.createMediaSource2("http://h/a.mp4") instanceof ProgressiveMediaSource);
        assertNull(view.createMediaSource2(""));
    }

    @Test
    public void playsAPreRollWhileTheContentWaits() throws Exception {
        AdsPlayerView view = play(url(stubs, "vmap.xml"), 30000);
        assertTrue(until(() -> view.adPlaying && view.player.isPlaying()));
        assertEquals("Sunny holidays", text(view.adsTitleText));
        assertEquals(View.VISIBLE, view.learnMoreText.getVisibility());
        assertEquals(View.VISIBLE, view.contentProgressBar.getVisibility());
        // The content's position is taken once the pre-roll plays. It must not move while the ad
        // advances two seconds.
        int pausedAt = app.content.getCurentTime();
        assertTrue(until(() -> view.player.getCurrentPosition() > 2000));
        assertEquals(pausedAt, app.content.getCurentTime());
        assertTrue(until(() -> app.content.getCurentTime() > 1000));
        assertTrue(app.events.contains("contentresumerequested"));
        // The VMAP tag still holds breaks at 00:00:10 and at the end, so the resume after the
        // pre-roll must not report alladscompleted.
        assertFalse(app.events.contains("alladscompleted"));
        assertEquals(View.GONE, view.adsContainer.getVisibility());
    }

    @Test
    public void countsDownThenPlaysAMidRoll() throws Exception {
        AdsPlayerView view = app.show(30000);
        view.setCurrentOffset(10);
        app.request(url(stubs, "break.xml"));
        assertTrue(until(() -> app.events.contains("adbreakready")));
        int readyAt = app.content.getCurentTime();
        // The delta of 1 accepts readiness anywhere from 4 s to 6 s of content, five seconds
        // before the 10 s offset.
        assertEquals(5, readyAt / 1000, 1);
        assertEquals(View.VISIBLE, view.beforeAdsLayout.getVisibility());
        assertTrue(until(() -> view.adPlaying && view.player.isPlaying()));
        int pausedAt = app.content.getCurentTime();
        // The countdown lasts at least five seconds of content play before the ad pauses it.
        assertTrue(pausedAt - readyAt >= 5000);
        assertEquals(View.GONE, view.beforeAdsLayout.getVisibility());
        assertTrue(until(() -> app.events.contains("thirdQuartile")));
        assertEquals(pausedAt, app.content.getCurentTime());
    }

    @Test
    public void playsAPostRollAtTheContentsEnd() throws Exception {
        AdsPlayerView view = play(url(stubs, "break.xml"), 8000);
        assertTrue(until(() -> app.events.contains("alladscompleted")));
        assertTrue(app.events.indexOf("contentresumerequested") < app.events.indexOf("alladscompleted"));
        // The offset of 8 s equals the 8000 ms content length, so this break is filed as "end" and
        // plays with the content held at its last millisecond.
        view.setCurrentOffset(8);
        app.request(url(stubs, "break.xml"));
        assertTrue(until(() -> view.adPlaying && view.player.isPlaying()));
        assertEquals(Arrays.asList("start", "end"), view.getSortedOffsets());
        assertEquals(8000, app.content.getCurentTime());
        // Two alladscompleted events: one from each request.
        assertTrue(until(() -> count("alladscompleted") == 2));
        assertEquals(2, count("thirdQuartile"));
    }

    @Test
    public void playsTheAdsOfABreakInOrderWithTheirCount() throws Exception {
        AdsPlayerView view = play(url(stubs, "vast.xml"), 30000);
        // Each wait matches the counter text exactly, so the first ad's label must be seen before
        // the second's.
        assertTrue(until(() -> text(view.adsCountText).equals("1 of 3 Ads")));
        assertTrue(until(() -> text(view.adsCountText).equals("2 of 3 Ads")));
        assertEquals("Fresh bread", text(view.adsTitleText));
        // Turning the counter off in the middle of the break must not stop the remaining ads or
        // the final report.
        view.showAdCount = false;
        assertTrue(until(() -> app.events.contains("alladscompleted")));
        assertEquals(2, count("contentpauserequested"));
    }

    @Test
    public void followsTheProgressAndCountsDownToSkip() throws Exception {
        AdsPlayerView view = play(url(stubs, "vast.xml"), 30000);
        List<String> skipTexts = new ArrayList<>();
        // Each 50 ms step samples the skip label and keeps each distinct text once, prefixed when
        // enabled, until the first ad completes.
        assertTrue(until(() -> {
            String skip = (view.skipText.isEnabled() ? "enabled: " : "") + text(view.skipText);
            if (!text(view.skipText).isEmpty() && !skipTexts.contains(skip)) {
                skipTexts.add(skip);
            }
            return app.events.contains("complete");
        }));
        // Only events before the first complete are checked, so each quartile event must come
        // exactly once for that ad.
        List<String> firstAd = app.events.subList(0, app.events.indexOf("complete"));
        for (String band : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile"}) {
            assertEquals(band, 1, Collections.frequency(firstAd, band));
        }
        assertTrue(firstAd.contains("adprogress"));
        // Read once a second, the countdown from 5 may pass over a number when a read falls on a
        // second's edge.
        assertTrue(skipTexts.toString(), skipTexts.get(0).matches("Skip ad in [45]") && skipTexts.size() > 3);
        assertEquals("enabled: Skip ad", skipTexts.get(skipTexts.size() - 1));
    }

    @Test
    public void skipsToTheNextAdOrToTheEndOfTheBreak() throws Exception {
        AdsPlayerView view = play(url(stubs, "vast.xml"), 30000);
        // With skipToEnd false, a skip moves to the next ad of the break.
        view.skipToEnd = false;
        for (String next : new String[] {"Fresh bread", "Quiet cars"}) {
            assertTrue(until(view.skipText::isEnabled));
            view.skipText.performClick();
            assertTrue(until(() -> view.adPlaying && text(view.adsTitleText).equals(next)));
            // The skipoffset read for each new ad leaves the delay at six seconds.
            assertEquals(6, AdsConstants.skipOffset);
            // Waiting for the button to disable again makes the next loop's wait depend on the new
            // ad, not the old one.
            assertTrue(until(() -> !view.skipText.isEnabled()));
        }
        // With skipToEnd true, one skip ends the rest of the break, giving three skipped in all.
        view.skipToEnd = true;
        assertTrue(until(view.skipText::isEnabled));
        view.skipText.performClick();
        assertTrue(until(() -> app.events.contains("alladscompleted")));
        assertEquals(3, count("skipped"));
        assertEquals(2, count("complete"));
    }

    @Test
    public void learnMoreOpensTheClickThroughAddress() throws Exception {
        AdsPlayerView view = app.show(30000);
        // A tap before any ad has played must start no activity.
        view.learnMoreText.performClick();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        app.request(url(stubs, "vast.xml"));
        assertTrue(until(() -> view.adPlaying));
        view.learnMoreText.performClick();
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The click-through was rewritten by the server, so it is compared with the real port's
        // address.
        assertEquals(url(stubs, "blue-skies"), intent.getDataString());
        assertEquals(1, count("clicked"));
    }

    @Test
    public void theMuteImageMutesAndUnmutes() throws Exception {
        AdsPlayerView view = play(url(stubs, "break.xml"), 30000);
        // The volume is set before muting; unmuting must restore 0.8, not full volume.
        view.volume = 0.8f;
        assertTrue(until(() -> view.adPlaying && view.contentReady));
        view.muteImage.performClick();
        assertEquals(0f, view.player.getVolume(), 0);
        assertEquals(R.drawable.icon_mute, shadowOf(view.muteImage.getDrawable()).getCreatedFromResId());
        view.muteImage.performClick();
        assertEquals(0.8f, view.player.getVolume(), 0);
        assertEquals(R.drawable.icon_unmute, shadowOf(view.muteImage.getDrawable()).getCreatedFromResId());
        assertEquals(1, count("mute"));
        assertEquals(1, count("unmute"));
    }

    @Test
    public void passesOverAdsThatCannotBePlayed() throws Exception {
        play(url(tags, "breaks.xml"), 30000);
        // breaks.xml holds an ad that can't be played; after playError the content must still
        // resume.
        assertTrue(until(() -> app.events.contains("playError")));
        assertTrue(until(() -> app.content.getCurentTime() > 1000));
    }

    @Test
    public void keepsTheAdVideosAspectRatio() throws Exception {
        AdsPlayerView view = play(url(stubs, "break.xml"), 30000);
        assertTrue(until(() -> view.videoView != null));
        VideoListener listener = view.playerListener;
        // A 640x640 exact spec. For 1280x720 the ratio is 16:9, so the height becomes round(640 /
        // 1.778) = 360.
        int square = View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY);
        listener.onVideoSizeChanged(1280, 720, 0, 1f);
        view.videoView.measure(square, square);
        assertEquals(360, view.videoView.getMeasuredHeight());
        // A 90-degree rotation flips the ratio to 720/1280. Since 640 > 640 × 0.5625, the width
        // shrinks to 360.
        listener.onVideoSizeChanged(1280, 720, 90, 1f);
        view.videoView.measure(square, square);
        assertEquals(360, view.videoView.getMeasuredWidth());
    }

    @Test
    public void resetsThenPlaysANewTag() throws Exception {
        AdsPlayerView view = play(url(stubs, "break.xml"), 30000);
        assertTrue(until(() -> view.adPlaying));
        view.reset();
        // reset() frees the player, surface and cache and clears the schedule.
        assertNull(view.player);
        assertNull(view.videoView);
        assertNull(view.adCache);
        assertTrue(view.adsByOffset.isEmpty());
        assertEquals(View.GONE, view.adsContainer.getVisibility());
        // setupPlayer() must run before the next request, since reset() left the player null.
        view.setupPlayer();
        app.request(url(stubs, "vast.xml"));
        assertTrue(until(() -> view.adPlaying && view.player.isPlaying()));
        assertEquals("Blue skies", text(view.adsTitleText));
    }
}
