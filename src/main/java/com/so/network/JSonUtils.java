/*
 * Reads single fields from a JSONObject, falling back to "" or 0 when the object is null, the key
 * is empty or the key is absent. JSON errors are printed rather than thrown.
 */
package com.so.network;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSonUtils {

    public static String stringFromJSon(JSONObject json, String key) {

        String s = "";
        if(json != null && !TextUtils.isEmpty(key)) {
            if(json.has(key)) {
                try {
                    s = json.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return s;
    }

    public static int intFromJSon(JSONObject json, String key) {

        int value = 0;
        if(json != null && !TextUtils.isEmpty(key)) {
            if(json.has(key)) {
                try {
                    value = json.getInt(key);

                } catch (JSONException e) {
                    // If getInt rejects the value, it is reread as text and parsed with
                    // Integer.parseInt. Text that still fails, such as "abc", leaves the result at
                    // 0.
                    e.printStackTrace();
                    String string = stringFromJSon(json, key);
                    try {
                        value = Integer.parseInt(string);
                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        return value;
    }
}
