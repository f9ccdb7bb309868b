package com.ss.android.socialbase.downloader.setting;

import org.json.JSONObject;

/**
 * Stand-in for the download SDK's settings of one download: it answers from the JSON that it is
 * made with.
 */
public class DownloadSetting {
    private final JSONObject settings;

    public DownloadSetting(JSONObject settings) {
        this.settings = settings;
    }

    /** The key's int value, or defaultValue when the key is missing. */
    public int optInt(String key, int defaultValue) {
        return settings == null ? defaultValue : settings.optInt(key, defaultValue);
    }
}
