/*
 * Plays r.mp3 from FileUtils.path once when the service is created, gated on CameraActivity.rUrl
 * being non-empty. The completion callback stops the player and the service, and onDestroy
 * releases it.
 */
package com.dravifen.camerasample;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * 音乐播放服务
 */
public class MusicService extends Service  implements MediaPlayer.OnCompletionListener{
    private static final String TAG ="MusicService";
    MediaPlayer player;//播放器
    @Override
    public void onCreate() {
        super.onCreate();
        //创建一个播放器
        if(CameraActivity.rUrl==null||"".equals(CameraActivity.rUrl)){
            stopSelf();
        }else{
            player = new MediaPlayer();
            try {
                player.setDataSource(FileUtils.path+"r.mp3");
                // 注册播放完毕监听
                player.setOnCompletionListener(this);
                player.prepare();
                player.start();
            } catch (IOException e) {
                player.reset();
                // The IOException path frees the player and nulls the field, leaving nothing for
                // onDestroy to release.
                stopSelf();
                if (player != null) {
                    player.release();
                    player=null;
                }
            }
        }

    }
    /**
     * 音乐播放器 播放结束监听
     */
    public void onCompletion(MediaPlayer mp) {
        // 在播放完毕被回调
        // 停止播放
        mp.stop();
        // 销毁当前服务
        stopSelf();
    }
    /**
     * 销毁服务
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();//释放资源
            player = null;
        }

    }

    /**
     * Returning null from onBind means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

}
