/*
 * Tests JsonUtils' static helpers on org.json objects under Robolectric. They cover reading a long
 * with 0 for a missing key, picking the first string that is neither null nor empty, merging
 * objects in order, and deciding from a DownloadSetting whether a MIME type counts as a patch
 * type.
 */
package com.ss.android.download.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void getLongReadsNumberAndGivesZeroForMissingKey() throws Exception {
        JSONObject object = new JSONObject("{\"size\":12345678901}");
        // 12345678901 is beyond int range, so it must come back as a long.
        assertEquals(12345678901L, JsonUtils.getLong(object, "size"));
        assertEquals(0L, JsonUtils.getLong(object, "missing"));
    }

    @Test
    public void firstNonEmptySkipsNullAndEmpty() {
        assertEquals("b", JsonUtils.firstNonEmpty(null, "", "b", "c"));
        // With no non-empty string the result is "", not null.
        assertEquals("", JsonUtils.firstNonEmpty(null, ""));
    }

    @Test
    public void mergeAllLetsLaterObjectWin() throws Exception {
        // The null argument is skipped; the later "a": 2 overrides 1 and "b" is kept.
        JSONObject merged = JsonUtils.mergeAll(new JSONObject("{\"a\":1,\"b\":1}"), null, new JSONObject("{\"a\":2}"));
        assertEquals(2, merged.getInt("a"));
        assertEquals(1, merged.getInt("b"));
    }

    @Test
    public void ttPatchNeedsEnabledSetting() throws Exception {
        String mimeType = "application/ttpatch";
        // An empty setting counts as enabled, while an explicit 0 or a null setting gives false.
        assertTrue(JsonUtils.isTtPatchType(new DownloadSetting(new JSONObject()), mimeType));
        assertFalse(JsonUtils.isTtPatchType(new DownloadSetting(new JSONObject("{\"apk_update_handler_enable\":0}")), mimeType));
        assertFalse(JsonUtils.isTtPatchType(null, mimeType));
    }
}
