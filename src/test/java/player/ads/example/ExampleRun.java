package player.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.vcc.playerads.events.IPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import player.ads.view.AdsPlayerView;

/**
 * What an app does with AdsPlayerView, under Robolectric as its host: it lays the view over its
 * content, hands it the content player, a listener and the tag, and requests the ads. Run it with
 * the stand-in ad server:
 * <pre>
 * java stubs/AdServer.java 8089 &amp;
 * mvn -q test -Dtest=ExampleRun -Dad.tag=http://127.0.0.1:8089/vmap.xml
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * The app's content player: its position runs with the clock while it plays.
     */
    public static class ContentPlayer implements IPlayer {
        private final int duration;
        private int position;
        private long playingSince = -1;

        public ContentPlayer(int duration) {
            this.duration = duration;
        }

        @Override
        public int getCurentTime() {
            long played = playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince;
            return (int) Math.min(duration, position + played);
        }

        @Override
        public int getDurationPlayer() {
            return duration;
        }

        @Override
        public void pause() {
            position = getCurentTime();
            playingSince = -1;
        }

        @Override
        public void resume() {
            if (playingSince < 0) {
                playingSince = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void seekTo(int milliseconds) {
            position = milliseconds;
            if (playingSince >= 0) {
                playingSince = SystemClock.uptimeMillis();
            }
        }
    }

    public final List<String> events = new CopyOnWriteArrayList<>();
    public Activity activity;
    public AdsPlayerView view;
    public ContentPlayer content;

    /**
     * Shows the view over content of the given length, which stays paused until a request is done.
     */
    public AdsPlayerView show(int contentMillis) {
        // Frames come with the clock: a running animation must not move the clock on by itself.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new AdsPlayerView(activity);
        activity.setContentView(view);
        content = new ContentPlayer(contentMillis);
        view.contentPlayer = content;
        view.setAdsEventListener(event -> {
            events.add(event.getType().name());
            System.out.printf("%6.1f s  %s%n", content.getCurentTime() / 1000f, event.getType());
        });
        return view;
    }

    public void request(String adTagUrl) {
        view.adTagUrl = adTagUrl;
        view.requestThread = new Thread(view.adRequestTask);
        view.requestThread.start();
    }

    /**
     * Lets the clock run until the condition holds, for at most the given milliseconds of it.
     */
    public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(3);
        }
        return done.getAsBoolean();
    }

    @Test
    public void run() throws InterruptedException {
        int contentMillis = Integer.getInteger("content.ms", 30000);
        show(contentMillis);
        request(System.getProperty("ad.tag"));
        runUntil(() -> content.getCurentTime() >= contentMillis && events.contains("alladscompleted"), 300000);
    }
}
