/*
 * Parses a JSON string into a Gson JsonArray, returning null when StringHelper treats the string
 * as empty and throwing if the text is not an array.
 */
package com.dravifen.camerasample;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

/**
 * Json 解析工具类
 *
 */
public final class JsonUtils {

    /**
     * 私有构造，禁止实例化
     */
    private JsonUtils() {
    }

    public static JsonArray convert2JsonArray(String str) {
        if (!StringHelper.isEmpty(str)) {
            JsonParser p = new JsonParser();
            return p.parse(str).getAsJsonArray();
        }
        return null;
    }

}
