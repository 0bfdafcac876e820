/*
 * Shows the camera's live picture on this surface and takes photos from it. The view is its own
 * surface callback, so the camera is opened and previewing once the surface exists and is released
 * when the surface is destroyed. takePicture relies on mCamera being set, so it must be called
 * between those two events; before and after them the field is null.
 */
package com.dravifen.camerasample;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相机预览
 */
public class CameraSurfacePreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;

    public CameraSurfacePreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = Camera.open();
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * 拍照, 照片交给callback后继续预览
     */
    public void takePicture(final Camera.PictureCallback callback) {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                // A capture stops the preview, so the preview is restarted before the JPEG bytes
                // go to the caller's callback.
                camera.startPreview();
                callback.onPictureTaken(data, camera);
            }
        });
    }
}
