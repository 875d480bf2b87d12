package player.ads.internal.util;

import android.text.TextUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XmlUtils {
    private XmlUtils() {
    }

    /**
     * Returns null when the text is empty or is not XML.
     */
    public static Document parse(String xml) {
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The attribute's value, or null when the node has no such attribute.
     */
    public static String getAttribute(Node node, String name) {
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }
}
