/*
 * Fetches a URL's body as UTF-8 text with a blocking GET and returns an empty string for any
 * failure, so callers check just one value.
 */
package com.vcc.playerads.natives;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class APIRequest {
    private static final int TIMEOUT_MILLIS = 10000;

    private APIRequest() {
    }

    /**
     * A blocking HTTP GET: the body as text, or "" when the address fails or answers with an error.
     */
    public static String getRequest(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both limits are ten seconds, so a server that won't connect or stalls gives ""
            // instead of holding the thread.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any 4xx or 5xx status gives "", so an error page is never parsed as a tag.
            if (connection.getResponseCode() >= 400) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        } finally {
            // This runs on every path, including the early returns and exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
