/*
 * Static helpers for reading and combining org.json objects: they read a long defensively, pick
 * the first non-empty string, and copy or merge key entries. merge writes into a caller-supplied
 * target that copy and mergeAll build on. A settings check decides whether a MIME type gets a
 * patch handler.
 */
package com.ss.android.download.api.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
   /**
    * Yields 0 for a null object, a missing key (optString gives empty text), or text such as
    * "12.5" that Long.parseLong rejects.
    */
   public static long getLong(JSONObject object, String key) {
      if (object == null) {
         return 0L;
      } else {
         String text = object.optString(key);

         try {
            return Long.parseLong(text);
         } catch (NumberFormatException e) {
            return 0L;
         }
      }
   }

   /**
    * Null and empty strings are both skipped; with no usable value the result is "".
    */
   public static String firstNonEmpty(String... values) {
      for (String value : values) {
         if (!TextUtils.isEmpty(value)) {
            return value;
         }
      }

      return "";
   }

   @NonNull
   public static JSONObject copy(JSONObject source) {
      return merge(source, new JSONObject());
   }

   /** Copies every entry of source into target and returns target. */
   public static JSONObject merge(JSONObject source, JSONObject target) {
      if (source != null && target != null) {
         Iterator<String> keys;
         try {
            keys = source.keys();
            while (keys.hasNext()) {
               String key = keys.next();
               target.put(key, source.get(key));
            }
         } catch (JSONException e) {
            // A failure stops the loop partway, leaving earlier entries already copied into
            // target.
            e.printStackTrace();
         }
      }

      return target;
   }

   @NonNull
   public static JSONObject mergeAll(JSONObject... objects) {
      JSONObject result = new JSONObject();
      if (objects == null) {
         return result;
      } else if (objects.length == 0) {
         return result;
      } else {
         // Later objects overwrite earlier ones on shared keys, so {"a":1} then {"a":2} yields
         // {"a":2}. Null entries are skipped.
         for (JSONObject object : objects) {
            if (object != null) {
               merge(object, result);
            }
         }

         return result;
      }
   }

   public static boolean isTtPatchType(DownloadSetting setting, String mimeType) {
      // A missing setting counts as enabled via the default of 1.
      return setting != null && setting.optInt("apk_update_handler_enable", 1) == 1 && "application/ttpatch".equals(mimeType);
   }
}
