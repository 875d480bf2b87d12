package player.ads.internal.util;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Seconds as zero-padded HH:MM:SS, the form of VMAP time offsets: 600 gives 00:10:00.
     */
    public static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
