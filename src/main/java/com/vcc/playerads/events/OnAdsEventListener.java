package com.vcc.playerads.events;

/**
 * Implemented by the app to hear of AdsPlayerView's events.
 */
public interface OnAdsEventListener {
    void onAdsEventListener(AdsEvent event);
}
