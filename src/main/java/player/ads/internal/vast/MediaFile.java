package player.ads.internal.vast;

/**
 * A VAST MediaFile: its address and its size in pixels.
 */
public class MediaFile {
    public String url;
    public int width;
    public int height;

    public MediaFile() {
    }
}
