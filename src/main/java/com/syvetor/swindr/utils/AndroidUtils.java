/*
 * Static helpers that read values from org.json objects and turn every failure into a
 * caller-supplied default or an empty container. A few small Android helpers cover text width, URL
 * encoding and reading this app's manifest meta-data. No state is shared between calls, and each
 * method stands alone.
 */
package com.syvetor.swindr.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidUtils {

    /**
     * Builds a fresh Paint on each call, so the width depends only on the text size. The float
     * width is truncated toward zero, so 41.8 becomes 41.
     */
    public static int getStringWidth(float textSize, String str) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return (int) paint.measureText(str);
    }

    public static String getJsonString(JSONObject jsonObject, String key, String defaultVal) {
        try {
            // A JSON null reads back as the string "null", so that case also keeps the default. A
            // missing key or a null jsonObject throws and ends in the empty catch with the
            // default.
            if (!jsonObject.getString(key).equals("null")) {
                defaultVal = jsonObject.getString(key);
            }
        } catch (Exception e) {
        }
        return defaultVal;
    }

    public static int getJsonInt(JSONObject jsonObject, String key, int defaultVal) {
        // Any exception, such as a missing key or a value that cannot convert, leaves defaultVal
        // unchanged. The same pattern holds for the double and long readers below.
        try {
            defaultVal = jsonObject.getInt(key);
        } catch (Exception e) {
        }
        return defaultVal;
    }

    public static double getJsonDouble(JSONObject jsonObject, String key, double defaultVal) {
        try {
            defaultVal = jsonObject.getDouble(key);
        } catch (Exception e) {
        }
        return defaultVal;
    }

    public static long getJsonLong(JSONObject jsonObject, String key, long defaultVal) {
        try {
            defaultVal = jsonObject.getLong(key);
        } catch (Exception e) {
        }
        return defaultVal;
    }

    public static JSONObject getJsonObject(JSONObject jsonObject, String key) {
        // Starts empty so callers never receive null: a missing key or a value of another type
        // returns this empty object.
        JSONObject value = new JSONObject();
        try {
            value = jsonObject.getJSONObject(key);
        } catch (Exception e) {
        }
        return value;
    }

    public static JSONArray getJsonArray(JSONObject jsonObject, String key) {
        JSONArray value = new JSONArray();
        try {
            value = jsonObject.getJSONArray(key);
        } catch (Exception e) {
        }

        return value;
    }

    public static String urlEncode(String string) {
        // The one-argument encode uses the platform's default charset.
        return URLEncoder.encode(string);
    }

    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                // Bundle.getString returns null when the key is absent or holds a non-String
                // value. Either case returns null, as does any failed lookup in the catch.
                apiKey = metaData.getString(metaKey);
            }
        } catch (Exception e) {

        }
        return apiKey;
    }

}
