/*
 * Plays video ads over a host content player (IPlayer). It fetches an ad tag, turns the answer
 * into lists of ads keyed by time offset, checks the content position each second to decide when a
 * break begins, and plays each ad in an ExoPlayer drawn into a texture view inside adsContainer.
 * The path runs from adRequestTask, on a background thread, into parseVast, which fills
 * adsByOffset and posts checkAdsRunnable. From there checkAds (or its mid-roll countdown) prepares
 * an ad, PlayerListener reacts to READY, ENDED and errors, updateProgress ticks each second, and
 * playNextAd either moves to the next ad or ends the break and resumes content. adIndex,
 * currentAds, contentReady, midRoll, adPlaying and shownOffsets are the state these steps share,
 * and each state change is reported through dispatchEvent.
 */
package player.ads.view;

import player.ads.internal.widget.AdsVideoView;
import player.ads.internal.vast.MediaFile;
import player.ads.internal.vast.VmapParser;
import player.ads.internal.util.AdsConstants;
import player.ads.internal.util.Logger;
import player.ads.internal.util.TimeFormatter;
import player.ads.internal.util.XmlUtils;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.vcc.playerads.R;
import com.vcc.playerads.customviews.CircularProgressBar;
import com.vcc.playerads.events.AdsEvent;
import com.vcc.playerads.events.IPlayer;
import com.vcc.playerads.events.OnAdsEventListener;
import com.vcc.playerads.models.AdsModel;
import com.vcc.playerads.natives.APIRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ExoPlayer callbacks that drive ad playback are handled by the inner PlayerListener, which
 * setupPlayer registers on the player.
 */
public class AdsPlayerView extends RelativeLayout implements Player.EventListener{
    /**
     * Gets player state, error and video-size callbacks from the ad player and works on the outer
     * view's state through owner.
     */
    private class PlayerListener implements  Player.EventListener, VideoListener{
        @Override
        public void onPlayerStateChanged(boolean playWhenReady,
                                         int playbackState) {
            switch (playbackState){
                case Player.STATE_BUFFERING:
                    owner.dispatchEvent(AdsEvent.AdsEventType.adbuffering);
                    break;
                case Player.STATE_ENDED:
                    // When the ad count is hidden, setting adIndex to the list size makes
                    // playNextAd's increment pass the end, so the whole break ends after this ad;
                    // with 3 ads, adIndex becomes 3, then 4, and 4 >= 3 finishes.
                    if (!owner.showAdCount && owner.currentAds != null){
                        owner.adIndex =owner.currentAds.size();
                    }
                    // Stops the progress loop of the ad that just ended before playNextAd moves
                    // on.
                    owner.removeCallbacks(owner.progressRunnable);
                    if (owner.currentAds != null){
                        owner.playNextAd();
                    }
                    break;
                case Player.STATE_READY:
                    // READY comes again after every rebuffer, so contentReady limits this block to
                    // the first READY after each prepare; without it progressRunnable would be
                    // posted again and again. Every prepare path sets contentReady back to false
                    // first.
                    if (!owner.contentReady){
                        owner.contentReady = true;
                        // For a mid-roll, READY only marks the preloaded ad as ready; checkAds
                        // starts it when its countdown runs out. Pre- and post-rolls start playing
                        // at once.
                        if(!owner.midRoll){
                            owner.loadingProgressBar.setVisibility(GONE);
                            if (owner.player != null){
                                owner.player.setPlayWhenReady(true);
                            }

                            owner.dispatchEvent(AdsEvent.AdsEventType.loaded);
                        }
                        // Starts the one-second progress loop; updateProgress posts itself again
                        // after each tick.
                        owner.postDelayed(owner.progressRunnable, 1000);
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // A failed ad is skipped through playNextAd, so the break goes on with the next ad or
            // ends and resumes content.
            Logger.log(logTag,"onPlayerError: " + error.getLocalizedMessage());
            owner.playNextAd();
            owner.dispatchEvent(AdsEvent.AdsEventType.playError);
            Logger.log(logTag, "onError Exception: " + error.getMessage());
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (owner.videoView != null){
                // Display ratio is width times pixel ratio over height, with 1 when either side is
                // zero; 1920x1080 at pixel ratio 1 gives about 1.778, and a 90 degree rotation
                // turns that into about 0.5625.
                float videoAspectRatio = (height == 0 || width == 0) ? 1 : (width * pixelWidthHeightRatio) / height;
                // We need to handle the case where the video is square, but rotated 90/270 degrees. In this
                // case, we swap the aspect ratio to account for the rotation.
                if (unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270) {
                    videoAspectRatio = 1 / videoAspectRatio;
                }
                owner.videoView.setAspectRatio(videoAspectRatio);
            }
        }

         /**
          * Explicit reference to the enclosing view, used for all shared state.
          */
         public final AdsPlayerView owner = AdsPlayerView.this;
    }
    public static final String logTag = AdsPlayerView.class.getName();
    /**
     * Seconds of look-ahead when checkAds searches for a mid-roll, and the starting value of the
     * countdown shown in timeBeforeProgress.
     */
    private final static int TIME_CHECK_ADS_BEFORE = 5;
    @SuppressLint("StaticFieldLeak")
    public final static DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    public SimpleExoPlayer player;
    public ImageView muteImage;
    public TextView adsTitleText;
    public IPlayer contentPlayer;
    public LinearLayout beforeAdsLayout;
    public ProgressBar loadingProgressBar;
    public FrameLayout adsContainer;
    public OnAdsEventListener adsEventListener;
    public AdsVideoView videoView;
    /**
     * Set while checkAds runs its body; a tick that finds it set only posts itself again.
     */
    public boolean isChecking =false;
    /**
     * Key under which parseVast files ads that come straight from the tag: "start", or a formatted
     * time set through setCurrentOffset.
     */
    public String currentOffset = "start" ;
    /**
     * True once the currently prepared ad has reached READY; checkAds and the mute button wait for
     * it.
     */
    public boolean contentReady;
    public TextView skipText;
    public TextView learnMoreText;
    public TextView adsCountText;
    public CircularProgressBar timeBeforeProgress;
    public ProgressBar contentProgressBar;
    /**
     * True when the tag answer held ads directly; getMediaUrl then takes the first media file
     * instead of choosing one by size.
     */
    public boolean hasVastMedia;
    public boolean midRoll;
    /**
     * When true, tapping skip ends the whole break instead of only the current ad.
     */
    public boolean skipToEnd = true;
    /**
     * Index into currentAds of the ad being shown; playNextAd advances it and sets it back to zero
     * when a break ends.
     */
    public int adIndex ;
    public boolean muted = false;
    public float volume;
    /**
     * While true, checkAds only posts itself again, so no other ad is picked until playNextAd
     * clears it.
     */
    public boolean adPlaying;
    /**
     * Makes a blocking network call, so it runs on requestThread. requestInProgress drops
     * overlapping runs, and every path resumes the content player, except a run that reset()
     * interrupted, whose answer is dropped.
     */
    public Runnable adRequestTask = new Runnable() {
        @Override
        public void run() {
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
            if (!TextUtils.isEmpty(adTagUrl)) {
                // Blocking call; an interrupt from reset() while it waits is caught by the check
                // just below.
                String response = APIRequest.getRequest(adTagUrl);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (!TextUtils.isEmpty(response)) {
                    Logger.log(logTag, "runableRequestAds xml ");
                    try {
                        parseVast(response);
                    } catch (Exception e) {
                        // A response that fails to parse leaves no video view behind; content is
                        // still resumed below.
                        removeVideoView();
                    }
                    contentPlayer.resume();
                } else {
                    Logger.log(logTag, "runableRequestAds xml isEmpty");
                    dispatchEvent(AdsEvent.AdsEventType.noAdsToShow);
                    contentPlayer.resume();
                }
            } else {
                dispatchEvent(AdsEvent.AdsEventType.linkRequestEmpty);
                contentPlayer.resume();
                Logger.log(logTag, "runableRequestAds xml isEmpty");
            }
            requestInProgress = false;
        }
    };
    /**
     * reset() interrupts this thread, and adRequestTask and parseVast check its interrupt flag, so
     * it is expected to be the thread running adRequestTask.
     */
    public Thread requestThread;
    public boolean requestInProgress;
    /**
     * Mid-roll countdown in seconds: it starts at 5, drops by one each checkAds tick down to -1,
     * and is set back to 5 when the break starts.
     */
    public int countdown = TIME_CHECK_ADS_BEFORE;
    public PlayerListener playerListener;
    public String adTagUrl;
    public String skipPrefix;
    /**
     * Both are built in setupControls. progressRunnable is posted on this view and
     * checkAdsRunnable on adsContainer, so each removeCallbacks call has to target the same view
     * to cancel it.
     */
    public Runnable progressRunnable,checkAdsRunnable;
    /**
     * Seconds left before the current ad may be skipped, recomputed on every progress tick.
     */
    public long remainingTime = AdsConstants.skipOffset;
    public boolean showAdCount = true;
    /**
     * Offsets whose break has started. checkAds stops checking once this list holds as many
     * entries as adsByOffset has keys.
     */
    public List<String> shownOffsets = new ArrayList<>();
    /**
     * Keys are "start", "end" or a time from TimeFormatter; values keep the order in which ads
     * were parsed.
     */
    public Map<String,List<AdsModel>> adsByOffset = new ConcurrentHashMap<>();
    /**
     * Becomes null when a break ends, which is why most readers test for null first.
     */
    public List<AdsModel> currentAds = new CopyOnWriteArrayList<>();
    public AdsModel currentAd;
    /**
     * The quartile flags and startFired are cleared in playNextAd, so each ad reports each
     * milestone at most once.
     */
    public boolean firstQuartileFired;
    public boolean midpointFired;
    public boolean thirdQuartileFired;
    /**
     * Offset of the mid-roll being counted down; it is added to shownOffsets when that break
     * starts.
     */
    public String currentTimeOffset = "";
    public boolean startFired;

    /**
     * Cache-backed factory built in setupPlayer; createMediaSource2 builds every ad source from
     * it.
     */
    public DataSource.Factory dataSourceFactory;
    /**
     * Created lazily by getAdCache and released and cleared by reset().
     */
    public Cache adCache;
    public File cacheDir;

    /**
     * Orders media files by ascending pixel area, and ties report 1; 640x360 (230400) against
     * 1280x720 (921600) gives -1.
     */
    public static int compareByArea(MediaFile mediaFile1, MediaFile mediaFile2) {
        return mediaFile1.width*mediaFile1.height >= mediaFile2.width*mediaFile2.height ? 1 : -1;
    }
    /**
     * Views have to be bound before setupControls, which builds the player, styles the views and
     * attaches their click handlers.
     */
    public AdsPlayerView(Context context) {
        super(context, null, 0);
        inflate(getContext(), R.layout.video_player_vast, this);
        TextView previewAdsText = findViewById(R.id.text_ads_will_show);
        loadingProgressBar = findViewById(R.id.prgress_loading_ads);
        muteImage = findViewById(R.id.image_mute);
        adsCountText = findViewById(R.id.text_number_of_ads);
        adsTitleText = findViewById(R.id.text_ads_title);

        timeBeforeProgress = findViewById(R.id.progress_time_before);
        learnMoreText = findViewById(R.id.text_learn_more);
        adsContainer = findViewById(R.id.view_container_ads);
        beforeAdsLayout = findViewById(R.id.linear_progress_show_ads_before);
        skipText = findViewById(R.id.text_skip_ads);
        contentProgressBar = findViewById(R.id.progress_current_position);
        // Text put before the remaining seconds on the skip label in updateProgress.
        skipPrefix = getResources().getString(R.string.string_can_skip_after);
        setupControls();
            this.dispatchEvent(AdsEvent.AdsEventType.creativeView);
    }

    /**
     * Returns the view to its state before any request: it cancels the request thread and both
     * loops, clears the schedule and counters, removes the video view, hides the controls, and
     * releases the player and cache. Afterwards player and adCache are null; setupPlayer builds
     * both again.
     */
    public void reset(){
        try{
            // The catch also covers a requestThread that was never assigned.
            requestThread.interrupt();
        }catch (Exception e){

        }
        requestInProgress = false;
        // checkAdsRunnable is posted on adsContainer, so it has to be removed from there;
        // progressRunnable lives on this view.
        adsContainer.removeCallbacks(checkAdsRunnable);
        removeCallbacks(progressRunnable);
        shownOffsets.clear();
        adsByOffset.clear();
        if (currentAds != null){
            currentAds.clear();
        }

        adPlaying = false;
        isChecking =false;
        adIndex = 0;
        currentTimeOffset = "";
        countdown = TIME_CHECK_ADS_BEFORE;
        if (videoView != null){
            try {
                adsContainer.removeView(videoView);
                adsContainer.removeAllViews();
                videoView = null;
            }catch (Exception e){
            }

        }
        hasVastMedia = false;
        contentReady =false;
        midRoll = false;
        remainingTime = AdsConstants.skipOffset;
        adPlaying = false;
        setControlsVisibility(GONE);
        if (null != player){
            // Listeners are removed before release so no further callbacks reach this view's
            // cleared state.
            player.removeListener(playerListener);
            player.removeVideoListener(playerListener);
            player.setPlayWhenReady(false);
            player.stop(true);
            player.release();
            // Releasing frees the cache folder; SimpleCache allows only one instance per folder,
            // and getAdCache opens a new one there next time.
            try{
                adCache.release();
            }catch (Exception e){

            }
            adCache = null;
            player = null;
        }
    }

    /**
     * Ends the current ad and either closes the break or leaves the next ad for checkAds. It does
     * not load the next ad itself: with adPlaying cleared, the next checkAds tick shows currentAds
     * at the new adIndex.
     */
    public void playNextAd(){
        // The ad that ends here stops its progress loop; the next ad's READY starts a new one.
        removeCallbacks(progressRunnable);
        // With 2 ads, the end of ad 0 gives adIndex 1 < 2 and the break goes on; the end of ad 1
        // gives 2 >= 2 and the break finishes below.
        adIndex ++;
        startFired = false;
        thirdQuartileFired = false;
        midpointFired = false;
        firstQuartileFired = false;
        /** play next ads with multiple ads*/
        if (currentAds != null && adIndex >= currentAds.size()){
            currentAds.clear();
            currentAds = null;
            adIndex = 0;
            int curentTime = contentPlayer.getCurentTime();
            int totalTime = contentPlayer.getDurationPlayer();
            // -1000 means no seek. For example, curentTime 1500 ms gives -500, so it seeks to 0;
            // 30000 ms of 600000 seeks back to 28000; at the end (600 == 600 in whole seconds)
            // there is no seek, so a post-roll doesn't rewind the content.
            int timeResumed = -1000;
            if(curentTime - 2000 <= 0){
                timeResumed = 0;
            }else if(curentTime / 1000 < totalTime / 1000){
                timeResumed  = curentTime - 2000;
            }
            // Move player to resume play main video
            if (timeResumed != -1000){
                contentPlayer.seekTo(timeResumed);
                dispatchEvent(AdsEvent.AdsEventType.contentresumerequested);
            }
            contentPlayer.resume();
            removeVideoView();
            Animation anim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.fade_out_ads);
            adsContainer.startAnimation(anim);
            setControlsVisibility(GONE);
            // The player is kept for later breaks but paused, and its listener is removed; showAd
            // and checkAds add it again after stopping the player.
            player.setPlayWhenReady(false);
            player.removeListener(playerListener);
            adPlaying = false;
            midRoll = false;
            return;
        }

        // Another ad follows: the player is stopped and cleared of the finished ad's media and
        // sits idle until the next prepare.
        if (null != player){
            player.setPlayWhenReady(false);
            player.removeListener(playerListener);
            player.stop(true);
            player.addListener(playerListener);
        }
        contentReady = false;
        adPlaying = false;
        Logger.log(logTag,"checkProgressAds : >= 99 : 99%   currentListVast: " + currentAds.get(0).getAdsTitles());
        // complete is sent only when another ad follows; the last ad's end takes the branch above,
        // which returns without it.
        this.dispatchEvent(AdsEvent.AdsEventType.complete);
    }

    /**
     * Percent of the current ad played, computed in float and cut to an int: 7500 ms of 30000 ms
     * gives 25.
     */
    public int getPlaybackPercent() {
        if (player != null){
            return (int) ((float) player.getCurrentPosition()/ player.getDuration() * 100);
        }
        return 0;
    }

    public void setAdsEventListener(OnAdsEventListener adsEventListener) {
        this.adsEventListener = adsEventListener;
    }

    /**
     * Offsets with "start" treated as "00:00:00" so it sorts first, then compared as plain
     * strings; "end" sorts after any time that starts with a digit because letters follow digits.
     */
    public List<String> getSortedOffsets() {
        List<String> offsets = new ArrayList<>(adsByOffset.keySet());
        Collections.sort(offsets, new Comparator<String>() {
            @Override
            public int compare(String offset1, String offset2) {
                String time1 = (offset1.equals("start")) ? "00:00:00" : offset1;
                String time2 = (offset2.equals("start")) ? "00:00:00":offset2 ;
                return time1.compareTo(time2);
            }
        });
        if (adsByOffset == null){
            offsets = new CopyOnWriteArrayList<>();
        }
        return offsets;
    }

    public int getMinAdDuration() {
        return AdsConstants.minAdDuration;
    }

    /**
     * Takes seconds; anything under 6 counts as the pre-roll key "start", and later times go
     * through TimeFormatter.format.
     */
    public void setCurrentOffset(int currentTime){
        if (currentTime < 6 ){
            currentOffset = "start";
        }else{
            currentOffset = TimeFormatter.format(currentTime);
        }
    }

    public final void setupControls(){
        setupPlayer();
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_progress_ads), PorterDuff.Mode.SRC_IN);
        contentProgressBar.setMax(100);
        contentProgressBar.setProgress(0);
        // The ring's maximum and first value match the countdown's starting value.
        timeBeforeProgress.setMaxProgress(TIME_CHECK_ADS_BEFORE);
        timeBeforeProgress.setTextColor(Color.WHITE);
        timeBeforeProgress.setProgress(TIME_CHECK_ADS_BEFORE);
        // Opens the current ad's click-through URL with ACTION_VIEW. Errors, such as currentAds
        // being null after a break or no app handling the intent, are swallowed.
        learnMoreText.setOnClickListener((view)->{
            try {
                AdsModel adsModel = currentAds.get(adIndex);
                if (!TextUtils.isEmpty(adsModel.getVideoClicks().getClickThrough())) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsModel.getVideoClicks().getClickThrough()));
                    getContext().startActivity(browserIntent);
                    dispatchEvent(AdsEvent.AdsEventType.clicked);
                }
            }catch (Exception e){
            }
        });

        // With skipToEnd, adIndex is set to the list size so playNextAd's increment passes the end
        // and the break finishes; otherwise only the current ad is skipped.
        skipText.setOnClickListener((view)->{
            if (skipToEnd){
                adIndex = currentAds.size();
            }
            dispatchEvent(AdsEvent.AdsEventType.skipped);
            playNextAd();
        });

        // Muting switches only while an ad view exists and the ad is ready; muted tracks the
        // state, and unmuting restores the volume field.
        muteImage.setOnClickListener((view)->{
            AdsModel currentVast = null;
            if (currentAds != null && currentAds.size() > 0){
                currentVast =  currentAds.get(adIndex);
            }

            if (videoView != null && contentReady ){
                if (!muted){
                    muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                    player.setVolume(0);
                    dispatchEvent(AdsEvent.AdsEventType.mute);
                }else {
                    muteImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                    player.setVolume(volume);
                    dispatchEvent(AdsEvent.AdsEventType.unmute);
                }
                muted =!muted;
            }
        });
        // Each loop keeps one Runnable instance so the same object can be posted and later
        // removed.
        progressRunnable=()->updateProgress();
        checkAdsRunnable = ()->checkAds();
    }

    /**
     * Needs player to exist, since the new texture view is attached to it as the video surface.
     */
    public final void addVideoView(){
        videoView = new AdsVideoView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        adsContainer.addView(videoView,lp);
        player.setVideoTextureView(videoView);
        muteImage.setImageResource(R.drawable.icon_unmute);
    }
    /**
     * Builds the ad player. HTTP requests follow cross-protocol redirects, reads go through the ad
     * cache, and with a null cache write sink the cache is only read, never filled by playback.
     */
    public final void setupPlayer(){
        Context context = getContext();
        DefaultHttpDataSourceFactory httpDataSourceFactory =
                new DefaultHttpDataSourceFactory(
                        Util.getUserAgent(getContext(), "ExamplePlayer-AdsPlugin"), null,DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,  true);
        DataSource.Factory upstreamFactory =
                new DefaultDataSourceFactory(getContext(), null, httpDataSourceFactory);
        Cache downloadCache = getAdCache();
        dataSourceFactory =new CacheDataSourceFactory(downloadCache,
                upstreamFactory, new FileDataSourceFactory(), /* cacheWriteDataSinkFactory= */
                null, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, /* eventListener= */ null);
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        // Extension renderers are allowed and are ranked after the built-in ones of the same type.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);
         player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector)
                .setLoadControl(new DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build();
        // One listener gets both player events and video-size changes.
        playerListener = new PlayerListener();
        player.addListener(playerListener);
        player.addVideoListener(playerListener);
    }


    /**
     * Handles two answer shapes. A tag with ads files them all under currentOffset. An empty ad
     * list is read as VMAP, and each AdBreak's AdSource tag is fetched and filed under that
     * break's timeOffset. A null list reports noAdsToShow and returns without starting checkAds.
     */
    public final void parseVast(String response) {
        Document responseDocument = XmlUtils.parse(response);
        AdsModel tagModel = new AdsModel(responseDocument);
        List<AdsModel> tagAds = tagModel.getAllVASTModels();

        /** check list null or empty*/
        if (tagAds == null ){
           this.dispatchEvent(AdsEvent.AdsEventType.noAdsToShow);
           return;
        }else if (tagAds.isEmpty()){
            hasVastMedia = false;
            VmapParser parser = new VmapParser(responseDocument);
            List<AdsModel> vastList = new CopyOnWriteArrayList<>();
            // Each vmap:AdBreak gives its timeOffset attribute; each vmap:AdSource child holds an
            // ad tag URL as text.
            NodeList nodeList =parser.document.getElementsByTagName("vmap:AdBreak");
            int count = nodeList.getLength();
            for (int i = 0; i < count; i++) {
                Node node = nodeList.item(i);
               String timeOffset = XmlUtils.getAttribute(node, "timeOffset");
                NodeList children =node.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node child = children.item(j);
                    if (child.getNodeName().equalsIgnoreCase("vmap:AdSource")){
                        String vastTag = child.getTextContent().trim();
                        String vastContent ="";
                        try {
                            // Lifts the calling thread's StrictMode policy so the network fetch
                            // below isn't rejected by it.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            vastContent = APIRequest.getRequest(vastTag);
                        }catch (Exception e){
                            vastContent = "";
                        }
                        Document documentVast = XmlUtils.parse(vastContent);
                        AdsModel vastModel = new AdsModel(documentVast);
                        vastModel.setTimeOffset(timeOffset);
                        vastList.add(vastModel);
                    }
                }
            }

            // reset() interrupts requestThread while it fetches the AdSources: drop the schedule.
            if (Thread.currentThread().isInterrupted()){
                return;
            }
            if (vastList.size() > 0){
                for (AdsModel vast: vastList){
                    String keyTimOffset = vast.getTimeOffset();
                    // A break at the content's full length is filed under "end"; with a 600000 ms
                    // duration, an offset equal to TimeFormatter.format(600) becomes "end".
                    if (keyTimOffset.equals(TimeFormatter.format(contentPlayer.getDurationPlayer()/1000))){
                        keyTimOffset = "end";
                    }
                    // Breaks sharing an offset are merged into one list, in document order.
                    if (adsByOffset.containsKey(keyTimOffset)){
                        List<AdsModel> currentListVast = adsByOffset.get(keyTimOffset);
                        if (currentListVast == null){
                            currentListVast = new CopyOnWriteArrayList<>();
                        }
                        currentListVast.add(vast);
                        adsByOffset.remove(keyTimOffset);
                        adsByOffset.put(keyTimOffset,currentListVast);
                    }else{
                        List<AdsModel> currentListVast = new CopyOnWriteArrayList<>();
                        currentListVast.add(vast);
                        adsByOffset.put(keyTimOffset,currentListVast);
                    }
                }
            }else{
                this.dispatchEvent(AdsEvent.AdsEventType.noAdsToShow);
                return;
            }
        }else{
            // Ads straight from the tag replace any list already stored under this offset.
            hasVastMedia = true;
            String keyTimOffset = currentOffset;
            if (keyTimOffset.equals(TimeFormatter.format(contentPlayer.getDurationPlayer()/1000))){
                keyTimOffset = "end";
            }

            for (AdsModel vast : tagAds){
                vast.setTimeOffset(keyTimOffset);
            }
            adsByOffset.put(keyTimOffset,tagAds);
            Logger.log(logTag,"getMediaFiles keyTimOffset " + currentOffset);
        }
        // Both outcomes here go on to post checkAdsRunnable; the early returns above do not.
        if (adsByOffset.isEmpty()){
           this.dispatchEvent(AdsEvent.AdsEventType.noAdsToShow);
        }else{
           this.dispatchEvent(AdsEvent.AdsEventType.gotAds);
        }

        // Posting on adsContainer moves checking onto the main thread, since parseVast normally
        // runs on requestThread.
        adsContainer.post(checkAdsRunnable);
    }

    /**
     * Starts a pre-roll, post-roll or fallback ad: it pauses content, marks the offset as shown,
     * fades the container in on the first ad, prepares the player and sets the skip time. Playback
     * begins when PlayerListener sees READY.
     */
    public final void showAd(AdsModel currentAd){
        String url = getMediaUrl(currentAd);
        Logger.log(logTag,"checkScreenForAdsAndShow: " +url );
        String offSet = currentAd.getTimeOffset();
        contentPlayer.pause();
        skipText.setVisibility(GONE);
        boolean shown = hasShownOffset(offSet);
        if (!shown){
            shownOffsets.add(offSet);
        }
        currentAd.setCurrentUrlVideo(url);
        this.currentAd = currentAd;
        if (videoView == null){
            addVideoView();
        }
        if (adIndex <= 0){
            Animation anim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.fade_in_ads);
            adsContainer.startAnimation(anim);
        }
        contentProgressBar.setProgress(0);
        contentProgressBar.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(VISIBLE);
        muteImage.setVisibility(GONE);
        learnMoreText.setVisibility(View.VISIBLE);
        adsContainer.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        adsTitleText.setVisibility(VISIBLE);
        adsTitleText.setText(currentAd.getAdsTitles());
        if (null != player){
            player.setPlayWhenReady(false);
            player.removeListener(playerListener);
            player.stop(true);
            player.addListener(playerListener);
        }
        // A null url makes Uri.parse throw; the catch then skips this ad through playNextAd, after
        // setting adPlaying.
        try{
            Uri uri = Uri.parse(url);
            if (null == uri){
                throw new NullPointerException("Adverts uri is null.");
            }
        }catch (Exception e){
            adPlaying = true;
            playNextAd();
            this.dispatchEvent(AdsEvent.AdsEventType.contentpauserequested);
            return;
        }
        /** set Skipable ads behavior*/
        final MediaSource mediaSource = createMediaSource2(url);
        // Cleared so the READY that follows this prepare is treated as the first one.
        contentReady = false;
        player.prepare(mediaSource);
        this.dispatchEvent(AdsEvent.AdsEventType.adbuffering);
        try {
            // Skip offset is read as H:M:S: "00:00:15" gives 0*3600 + 0*60 + 15 = 15 seconds. A
            // missing or malformed value falls back to 6. The value is stored in static
            // AdsConstants, so all instances share it.
            String skip = currentAd.getSkipOffset();
            String[] timeArrayString = skip.split(":");
            AdsConstants.skipOffset = Integer.parseInt(timeArrayString[0]) * 3600 + Integer.parseInt(timeArrayString[1]) * 60 + Integer.parseInt(timeArrayString[2]);
        }catch (Exception e){
            AdsConstants.skipOffset = 6;
        }
        remainingTime = AdsConstants.skipOffset;
        updateAdCounter();

        if (adsEventListener != null){
            this.dispatchEvent(AdsEvent.AdsEventType.loaded);
        }
        adPlaying = true;
        this.dispatchEvent(AdsEvent.AdsEventType.contentpauserequested);
    }

    /**
     * Ads from VMAP sources get the file that best fits this view's size; ads straight from the
     * tag use their first media file, and an empty list there throws.
     */
    public final String getMediaUrl(AdsModel currentAd){
        if (!hasVastMedia){
            MediaFile mediaFile =  selectBestMediaFile(getWidth(),getHeight(),currentAd.getMediaFiles());
            return mediaFile.url;
        }else{
            return currentAd.getMediaFiles().get(0).url;
        }
    }

    /**
     * Recreates the list if it is null, in which case nothing counts as shown.
     */
    public final boolean hasShownOffset(String offset){
        if (shownOffsets == null){
            shownOffsets = new CopyOnWriteArrayList<>();
        }else{
            return shownOffsets.contains(offset);
        }
        return false;
    }

    /**
     * Runs once a second on adsContainer and picks the break for the content position: under 1 s
     * is the pre-roll, at or past the full length is the post-roll, and anything else is a
     * mid-roll found five seconds early. Pre- and post-rolls go to showAd; mid-rolls run the
     * countdown. Checking stops once the current break is done and every offset has been shown.
     */
    public final void checkAds(){
        if (adPlaying){
            adsContainer.postDelayed(checkAdsRunnable, 1000);
            return;
        }    if (isChecking || contentPlayer == null) {
            adsContainer.postDelayed(checkAdsRunnable, 1000);
            return;
        }

        isChecking = true;

        int durationMainVideo = contentPlayer.getDurationPlayer();
        int currentTime = contentPlayer.getCurentTime();
        // Looks ahead in seconds: content at 55000 ms checks TimeFormatter.format(60), so a break
        // at 60 s is found five seconds early and the countdown fills those seconds.
        int currentChecking = contentPlayer.getCurentTime()/1000 + TIME_CHECK_ADS_BEFORE;
        String checkingOffset = TimeFormatter.format(currentChecking);
        if (currentTime <=1000 ){
            midRoll = false;
            currentAds  = adsByOffset.get("start");
            if (currentAds != null && !currentAds.isEmpty()){
                contentPlayer.pause();
            }
        }else  if (currentTime/1000 >= durationMainVideo/1000){
            midRoll = false;
            currentAds  = adsByOffset.get("end");
        }else{
            // When no key matches, currentAds and midRoll keep the values from earlier ticks,
            // which lets an ongoing countdown continue after the content moves past the key.
            if (adsByOffset.containsKey(checkingOffset)){
                midRoll = true;
                currentAds  = adsByOffset.get(checkingOffset);
            }
        }
        Logger.log(logTag,"currentListVast:  " + (currentAds == null ? "No Ads to show" : currentAds.size()));
        if (currentAds != null && !currentAds.isEmpty()){
            // The countdown runs over the values 5, 4, 3, 2, 1, 0, -1, one per tick. At 5 the
            // first ad is preloaded, and at -1 it starts, about six seconds after the break was
            // found.
            if (midRoll){
                if (beforeAdsLayout.getVisibility() != VISIBLE){
                    beforeAdsLayout.setVisibility(VISIBLE);
                }
                timeBeforeProgress.setProgress(countdown);
                Logger.log(logTag, "checkAdsBefore TIME_CHECK_ADS_BEFORE: " + countdown);
                if (countdown == TIME_CHECK_ADS_BEFORE){
                  Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.translate_left_right);
                   beforeAdsLayout.startAnimation(anim);
                    if (videoView == null){
                        addVideoView();
                    }
                    if (null != player){
                        player.setPlayWhenReady(false);
                        player.removeListener(playerListener);
                        player.stop(true);
                        player.addListener(playerListener);
                    }
                    contentReady = false;
                    adIndex =  0;
                    if (currentAds != null && adIndex < currentAds.size()){
                        AdsModel vast = currentAds.get(adIndex);
                        currentAd = vast;
                        currentTimeOffset = currentAd.getTimeOffset();
                        String urlPlay  = getMediaUrl(vast);
                        if (!TextUtils.isEmpty(urlPlay)){
                            MediaSource mediaSource = this.createMediaSource2(urlPlay);
                            player.prepare(mediaSource);
                            this.dispatchEvent(AdsEvent.AdsEventType.adbreakready);
                        }
                    }
                }
                if (countdown < 0 ){
                  Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.translate_right_left);
                    beforeAdsLayout.startAnimation(anim);
                    if (videoView == null){
                        addVideoView();
                    }
                    midRoll = false;
                    boolean shown = hasShownOffset(currentTimeOffset);
                    if (!shown){
                        shownOffsets.add(currentTimeOffset);
                    }
                    countdown = TIME_CHECK_ADS_BEFORE;
                    beforeAdsLayout.setVisibility(GONE);
                    // If the preloaded ad hasn't reached READY yet, nothing starts here; with
                    // midRoll now false, the next tick takes the showAd branch and prepares it
                    // again.
                    if (contentReady && videoView != null){
                        contentPlayer.pause();
                        setControlsVisibility(VISIBLE);
                        loadingProgressBar.setVisibility(GONE);
                        updateAdCounter();
                        adPlaying = true;
                        dispatchEvent(AdsEvent.AdsEventType.start);
                        // PlayerListener skipped starting mid-rolls on READY, so playback begins
                        // here.
                        player.setPlayWhenReady(true);
                    }
                    beforeAdsLayout.setVisibility(GONE);
                }
                else {
                    --countdown;
                }
            }
            else {
                // Shows the ad at adIndex when the ad container is hidden or the index is in
                // range; an out-of-range index throws, and the catch moves on through playNextAd.
                boolean adsHidden = adsContainer.getVisibility() != View.VISIBLE && currentAds != null;
                if (adsHidden || adIndex < currentAds.size()){
                    try {
                        Logger.log(logTag, "checkAds numberOfAds multi " + adIndex + " of " + currentAds.size());
                        showAd(currentAds.get(adIndex));
                    }catch (Exception e){
                        playNextAd();
                    }
                }
            }
        }
        isChecking = false;
        // Example with keys "start" and "end": after the pre-roll, shownOffsets has 1 of 2 entries
        // and checking goes on; after the post-roll it has 2 of 2, so checking stops and content
        // resumes.
        boolean stopChecking = currentAds == null || adIndex >= currentAds.size();

        if (stopChecking){
            stopChecking = shownOffsets.size() >= adsByOffset.keySet().size();
        }
        if (stopChecking){
            adsContainer.removeCallbacks(checkAdsRunnable);
            if (currentAds != null && !currentAds.isEmpty()){
                Logger.log(logTag,"checkAdsRealTime alladscompleted 1 ");
                this.dispatchEvent(AdsEvent.AdsEventType.alladscompleted);
            }else{
                Logger.log(logTag,"checkAdsRealTime alladscompleted 2 ");
                this.dispatchEvent(AdsEvent.AdsEventType.alladscompleted);
            }
            contentPlayer.resume();
        }else{
            adsContainer.postDelayed(checkAdsRunnable, 1000);
        }
    }

    /**
     * The counter shows only for breaks of two or more ads: adIndex 1 of 3 reads "2 of 3 Ads".
     */
    public final void updateAdCounter(){
        if (currentAds != null && currentAds.size() > 1){
            if (showAdCount){
                adsCountText.setVisibility(View.VISIBLE);
                adsCountText.setText(String.format("%d of %d Ads", (adIndex + 1), currentAds.size()));
            }else{
                adsCountText.setVisibility(GONE);
            }
        }else{
            adsCountText.setVisibility(GONE);
            adsCountText.setText("");
        }
    }



    /**
     * Chooses the source type from the URI and its file extension: .m3u8 gives HLS, .mpd gives
     * DASH, and other URLs such as .mp4 give a progressive source. An empty URI returns null, and
     * an unknown type throws.
     */
    public final MediaSource createMediaSource2(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        Uri videoUri = Uri.parse(uri);
        int type =Util.inferContentType(videoUri, MimeTypeMap.getFileExtensionFromUrl(uri));
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), Collections.emptyList()))
                        .createMediaSource(videoUri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), Collections.emptyList()))
                        .createMediaSource(videoUri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory())
                        .createMediaSource(videoUri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(videoUri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }


    /**
     * Synchronized lazy creation, so callers share one instance until reset() releases it.
     */
    public final synchronized Cache getAdCache() {
        if (adCache == null) {
            if (cacheDir == null) {
                // getExternalFilesDir returns null when external storage is not available; the
                // app's internal files folder is used then.
                cacheDir = getContext().getExternalFilesDir("Downloaded/exampleplayer-ads/ads/");
                if (cacheDir == null) {
                    cacheDir = getContext().getFilesDir();
                }
            }
            File adCacheDir = new File(cacheDir,"Addownloads");
            // NoOpCacheEvictor never removes entries, so the cache folder is not trimmed by size.
            adCache = new SimpleCache(adCacheDir, new NoOpCacheEvictor());
        }
        return adCache;
    }

    /**
     * Wraps the type in an event that carries no ad model. A null listener makes this a no-op, and
     * exceptions thrown by the listener are swallowed so they can't break the checking or progress
     * loops.
     */
    public final void dispatchEvent(final AdsEvent.AdsEventType type){
        try {
            AdsEvent event = new AdsEvent() {
                @Override
                public AdsEvent.AdsEventType getType() {
                    return type;
                }

                @Override
                public AdsModel getAds() {
                    return null;
                }
            };
            if (adsEventListener != null){
                adsEventListener.onAdsEventListener(event);
            }
        }catch (Exception e){

        }
    }

    public final void setControlsVisibility(int visibility){
        loadingProgressBar.setVisibility(visibility);
        contentProgressBar.setVisibility(visibility);
        beforeAdsLayout.setVisibility(visibility);
        // The mute icon is hidden whatever visibility is passed.
        muteImage.setVisibility(GONE);
        learnMoreText.setVisibility(visibility);
        skipText.setVisibility(visibility);
        adsCountText.setVisibility(visibility);
        adsContainer.setVisibility(visibility);
        adsTitleText.setVisibility(visibility);
    }

    /**
     * Detaches the player's surface before removing the view; errors such as a null player are
     * swallowed, and in that case videoView is left set.
     */
    public final void removeVideoView(){
        try {
            player.setVideoTextureView(null);
            adsContainer.removeView(videoView);
            adsContainer.removeAllViews();
            videoView = null;
        }catch (Exception e){

        }

    }

    /**
     * Sorts the list in place by area, smallest first, and returns the first file that covers both
     * dimensions. In a 1080x608 view, 640x360, 1280x720 and 1920x1080 give 1280x720; in a
     * 2560x1440 view none covers it and the largest, 1920x1080, is used. An empty list returns a
     * blank MediaFile.
     */
    public final MediaFile selectBestMediaFile(int width, int height, List<MediaFile> mediaFiles) {

        Collections.sort(mediaFiles, AdsPlayerView::compareByArea);
        MediaFile selectedMediaFile = new MediaFile();
        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.width >= width && mediaFile.height >= height) {
                return mediaFile;
            }
        }
        if (selectedMediaFile.url == null && mediaFiles.size() > 0) {
            // No media file covers the container: fall back to the largest one.
            try {
                return mediaFiles.get(mediaFiles.size() -1);
            }catch (Exception e){
            }
        }
        return selectedMediaFile;
    }

    @SuppressLint("SetTextI18n")
    public final void updateProgress(){
        if (videoView == null){
            return;
        }
        /** post  progress ads*/
        int progress =getPlaybackPercent();
        // A drop in percent means a new ad, so the bar is set to 0 before it animates up.
        if (contentProgressBar.getProgress() > progress){
            contentProgressBar.setProgress(0);
        }
        // adprogress is held back while midRoll is set, which covers a mid-roll's preload during
        // its countdown.
        if (!midRoll){
            dispatchEvent(AdsEvent.AdsEventType.adprogress);
        }
        // Each tick checks only the highest band reached, so 60% looks at midpoint alone; each
        // flag limits its event to one dispatch per ad.
        if (progress >= 75){
            if (!thirdQuartileFired){
                Logger.log(logTag,"checkProgressAds : >= 75 : " + progress +"%" + "   numberAdsShow: " + adIndex);
                this.dispatchEvent(AdsEvent.AdsEventType.thirdQuartile);
                thirdQuartileFired = true;
            }
       }
        else if (progress >= 50){
            if (!midpointFired){
                Logger.log(logTag,"checkProgressAds : >= 50 : " + progress +"%" + "   numberAdsShow: " + adIndex);
                this.dispatchEvent(AdsEvent.AdsEventType.midpoint);
                midpointFired = true;
            }
        }else if (progress >= 25){
            if (!firstQuartileFired){
                Logger.log(logTag,"checkProgressAds : >= 25 : " + progress +"%" +  "   numberAdsShow: " + adIndex);
                this.dispatchEvent(AdsEvent.AdsEventType.firstQuartile);
                firstQuartileFired =true;
            }
         }
       else if (progress >= 0){
            if (!startFired){
                Logger.log(logTag,"checkProgressAds : >= 0 : " + progress +"%" + "   numberAdsShow: " + adIndex);
                this.dispatchEvent(AdsEvent.AdsEventType.start);
                startFired = true;
            }

       }
        // The animation lasts as long as one tick, so the bar moves smoothly between updates.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(contentProgressBar,"progress",progress);
        progressAnimator.setDuration(1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
        // Example: a skip offset of 15 at position 9400 ms gives 15 - 9 = 6 seconds left.
        remainingTime = AdsConstants.skipOffset - (player.getCurrentPosition()/1000) ;
        if (remainingTime > 0){
            // The countdown label shows only while the ad is actually playing.
            if (player != null && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE ){
                skipText.setVisibility(VISIBLE);
            }else{
                skipText.setVisibility(GONE);
            }

            skipText.setText(skipPrefix + " " + (remainingTime ) );
            skipText.setEnabled(false);

        }else{
            // Once remainingTime reaches 0, the label switches to the skippable text and the tap
            // is enabled.
            skipText.setText(getContext().getString(R.string.string_skipable));
            skipText.setEnabled(true);
        }
        postDelayed(progressRunnable, 1000);

    }

}
