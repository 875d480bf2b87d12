package player.ads.internal.vast;

import org.w3c.dom.Document;

/**
 * Holds a VMAP document; AdsPlayerView reads its vmap:AdBreak elements.
 */
public class VmapParser {
    public final Document document;

    public VmapParser(Document document) {
        this.document = document;
    }
}
