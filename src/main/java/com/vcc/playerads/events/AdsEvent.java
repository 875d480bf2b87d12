/*
 * An event the ads view reports to its listener: its type, and the ad model it concerns.
 */
package com.vcc.playerads.events;

import com.vcc.playerads.models.AdsModel;

public interface AdsEvent {
    AdsEventType getType();

    AdsModel getAds();

    /**
     * Listeners compare these by name(), so renaming a constant changes what they see.
     */
    enum AdsEventType {
        creativeView, linkRequestEmpty, noAdsToShow, gotAds, adbreakready, adbuffering, loaded,
        contentpauserequested, start, adprogress, firstQuartile, midpoint, thirdQuartile, complete,
        skipped, clicked, mute, unmute, playError, contentresumerequested, alladscompleted
    }
}
