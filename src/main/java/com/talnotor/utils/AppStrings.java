package com.talnotor.utils;

import android.content.Context;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;
import com.talnotor.Frog;
import com.talnotor.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts the screens show, read from res/raw/strings.json ({"en": {key: text}, ...}). The table
 * of Config.LANG_CODE is used, else the "en" one.
 */
public class AppStrings {

    private static JSONObject s_strings = new JSONObject();

    public static void initializeStrings(Context context) {
        try {
            JSONObject languages = new JSONObject(Frog.loadRawResource(context, R.raw.strings));
            JSONObject strings = languages.optJSONObject(Config.LANG_CODE);
            s_strings = (strings != null) ? strings : languages.getJSONObject("en");
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
    }

    /**
     * A key with no text gives the key itself.
     */
    public static String getString(String key) {
        return s_strings.optString(key, key);
    }
}
