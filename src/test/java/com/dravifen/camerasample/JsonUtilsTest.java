/*
 * Checks that JsonUtils.convert2JsonArray parses JSON array text into a Gson JsonArray with its
 * elements in order. It also checks that empty or null text gives null rather than an exception.
 */
package com.dravifen.camerasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;

import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void convertsArrayTextAndGivesNullForNoText() {
        JsonArray array = JsonUtils.convert2JsonArray("[{\"n\":\"张三\"},{\"n\":\"李四\"}]");
        assertEquals(2, array.size());
        assertEquals("李四", array.get(1).getAsJsonObject().get("n").getAsString());
        assertNull(JsonUtils.convert2JsonArray(""));
        assertNull(JsonUtils.convert2JsonArray(null));
    }
}
