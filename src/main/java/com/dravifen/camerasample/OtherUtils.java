/*
 * Small helpers that read the app's own version from the package manager, check whether a network
 * is connected, and compare dotted version strings.
 */
package com.dravifen.camerasample;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class OtherUtils {

    private OtherUtils() {
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * 服务器版本比当前版本新时返回true, 逐段按数字比较
     */
    public static boolean checkVer(String current, String server) {
        String[] c = current.split("\\.");
        String[] s = server.split("\\.");
        // A segment missing from the shorter string counts as 0, so 1.0 equals 1.0.0. Segments
        // compare as numbers, so "1.9" vs "1.10" gives 9 < 10 and the server version is newer. The
        // first differing segment decides. A segment that is not a number makes parseInt throw
        // NumberFormatException.
        for (int i = 0; i < Math.max(c.length, s.length); i++) {
            int a = i < c.length ? Integer.parseInt(c[i]) : 0;
            int b = i < s.length ? Integer.parseInt(s[i]) : 0;
            if (a != b) {
                return b > a;
            }
        }
        return false;
    }
}
