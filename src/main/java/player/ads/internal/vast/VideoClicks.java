package player.ads.internal.vast;

/**
 * A VAST VideoClicks element: where a tap on the ad leads.
 */
public class VideoClicks {
    private final String clickThrough;

    public VideoClicks(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public String getClickThrough() {
        return clickThrough;
    }
}
