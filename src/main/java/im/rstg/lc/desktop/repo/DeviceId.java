package im.rstg.lc.desktop.repo;

import java.util.UUID;

/**
 * Stable per-install device id, generated once (win-&lt;uuid&gt;) and persisted in
 * the config.
 */
public final class DeviceId {
    private DeviceId() {
    }

    public static String get(Config config) {
        String value = config.get("device_id", "");
        // Created on first use and saved at once. Because logout keeps device_id, later calls
        // return the same value across sessions.
        if (value.isEmpty()) {
            value = "win-" + UUID.randomUUID().toString();
            config.set("device_id", value);
        }
        return value;
    }
}
