/*
 * Strips a configured prefix and suffix from a response string so the rest can be parsed as JSON;
 * SOHttp.sendJSON applies filterJSON to the reply when a filter is given.
 */
package com.so.network;

import android.text.TextUtils;

/**
 * 干掉 JSON 字符串开头的无用字符和末尾的无用字符串
 *
 * 一般与 {@link SOHttp#sendJSON(Context, String, String, JSonResponse, JSonFilter)}一起使用
 */
public class JSonFilter {

    String prefix = "";
    String suffix = "";

    public JSonFilter(String startFilter, String endFilter) {
        prefix = startFilter;
        suffix = endFilter;
    }

    public String filterJSON(String jsonSource) {
        String jsonResult = jsonSource;
        if(!TextUtils.isEmpty(prefix) && jsonResult.startsWith(prefix)) {
            int start = jsonResult.indexOf(prefix) + prefix.length();
            jsonResult = jsonResult.substring(start);
        }

        // Each side is removed at most once, and only on an exact match. Example: suffix ");" on
        // "{...});" leaves "{...}"; an empty or null suffix skips this step.
        if(!TextUtils.isEmpty(suffix) && jsonResult.endsWith(suffix)) {
            int end = jsonResult.length() - suffix.length();
            jsonResult = jsonResult.substring(0, end);
        }

        if(jsonResult.startsWith("{") && jsonResult.endsWith("}")) {

        }
        return jsonResult;
    }
}
