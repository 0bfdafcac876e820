/*
 * Treats null and zero-length strings alike as empty; a string of spaces is not empty.
 */
package com.dravifen.camerasample;

public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
