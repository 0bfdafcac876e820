/*
 * Holds the folder where downloaded files are saved: a jxt subfolder of the public Downloads
 * directory.
 */
package com.dravifen.camerasample;

import android.os.Environment;

public final class FileUtils {

    /**
     * 下载文件(语音, 安装包)保存的目录
     */
    public static String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/jxt/";

    private FileUtils() {
    }
}
