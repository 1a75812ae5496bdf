/*
 * Stores the "params" object of the update JSON in private shared preferences and answers lookups
 * from them. init must run before save. get returns the default until init has run, and each save
 * replaces the whole set.
 */
package io.github.pritavio.updater;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Parameters that the update JSON gives under "params". They are kept in preferences, so a start
 * sees those of the last check, before its own check answers.
 */
public class OnlineParams {
    private static SharedPreferences sPreferences;

    /**
     * Updater.getInstance hands the context on, so get works from the first call of a start.
     */
    static void init(Context context) {
        sPreferences = context.getSharedPreferences("OnlineParams", Context.MODE_PRIVATE);
    }

    static void save(JSONObject params) {
        // clear() first, so keys that are not in the newest params are dropped.
        SharedPreferences.Editor editor = sPreferences.edit().clear();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is stored as its string form via optString.
            editor.putString(key, params.optString(key));
        }
        editor.apply();
    }

    public static String get(String key, String defaultValue) {
        // Before init the default is returned.
        return sPreferences == null ? defaultValue : sPreferences.getString(key, defaultValue);
    }
}
