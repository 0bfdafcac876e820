/*
 * Downloads a URL in the background with OkHttp and saves the body into the folder from FileUtils.
 * The body is first written to name.tmp and then renamed to the final name, so a file under the
 * final name appears only after all its bytes are written. Network failures are only printed.
 */
package com.dravifen.camerasample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DownloadUtils {

    private DownloadUtils() {
    }

    /**
     * 后台下载url, 保存为FileUtils.path下的fileName
     */
    public static void downLoad(String url, final String fileName) {
        Request request = new Request.Builder().url(url).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                File dir = new File(FileUtils.path);
                dir.mkdirs();
                File tmp = new File(dir, fileName + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(response.body().bytes());
                }
                tmp.renameTo(new File(dir, fileName));
            }
        });
    }
}
