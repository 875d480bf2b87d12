package com.vcc.playerads.models;

import player.ads.internal.util.XmlUtils;
import player.ads.internal.vast.MediaFile;
import player.ads.internal.vast.VideoClicks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * A VAST tag, or one of its ads. The values are read from the elements below the root, so a model
 * of a whole tag gives those of its first ad.
 */
public class AdsModel {
    /**
     * The document element, or one Ad element; null when the tag could not be fetched or parsed.
     */
    private final Element root;
    private String timeOffset;
    private String currentUrlVideo;

    public AdsModel(Document document) {
        this(document == null ? null : document.getDocumentElement());
    }

    private AdsModel(Element root) {
        this.root = root;
    }

    /**
     * One model for each Ad, in order: empty when the document holds none (a VMAP document), and
     * null when there is no document.
     */
    public List<AdsModel> getAllVASTModels() {
        if (root == null) {
            return null;
        }
        List<AdsModel> models = new ArrayList<>();
        NodeList ads = root.getElementsByTagName("Ad");
        for (int i = 0; i < ads.getLength(); i++) {
            models.add(new AdsModel((Element) ads.item(i)));
        }
        return models;
    }

    public String getAdsTitles() {
        return text(first("AdTitle"));
    }

    public String getSkipOffset() {
        Element linear = first("Linear");
        return linear == null ? null : XmlUtils.getAttribute(linear, "skipoffset");
    }

    public VideoClicks getVideoClicks() {
        return new VideoClicks(text(first("ClickThrough")));
    }

    public List<MediaFile> getMediaFiles() {
        List<MediaFile> mediaFiles = new ArrayList<>();
        if (root == null) {
            return mediaFiles;
        }
        NodeList nodes = root.getElementsByTagName("MediaFile");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            MediaFile mediaFile = new MediaFile();
            mediaFile.url = text(element);
            mediaFile.width = number(element.getAttribute("width"));
            mediaFile.height = number(element.getAttribute("height"));
            mediaFiles.add(mediaFile);
        }
        return mediaFiles;
    }

    public String getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setCurrentUrlVideo(String currentUrlVideo) {
        this.currentUrlVideo = currentUrlVideo;
    }

    private Element first(String tag) {
        NodeList nodes = root == null ? null : root.getElementsByTagName(tag);
        return nodes == null || nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
