package player.ads.internal.util;

public final class AdsConstants {
    /**
     * Seconds before an ad may be skipped; showAd sets it from the ad's skipoffset.
     */
    public static int skipOffset = 6;
    public static int minAdDuration;

    private AdsConstants() {
    }
}
