package com.pelnevik.alturario;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview (PhotoKitKatActivity). The activity opens and releases the camera;
 * this view only starts the preview on its surface, restarts it when the surface changes and
 * stops it when the surface goes. A null camera (none available) shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    static final String TAG = "CAMERA";
    private SurfaceHolder mHolder;
    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        mHolder = getHolder();
        // The preview cannot start until surfaceCreated hands over a surface.
        mHolder.addCallback(this);
    }

    /**
     * Starts the preview as soon as the surface exists. A failure is only logged, which leaves the
     * view blank.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Secur.Log(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera in onPause; here the preview only stops with the
        // surface.
        if (mCamera == null) return;
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // the camera was already released
        }
    }

    /**
     * Runs after surfaceCreated and again on every size or format change. The preview is stopped
     * before its display is changed and is then started again.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Without a camera or a surface there is nothing to restart.
        if (mCamera == null || mHolder.getSurface() == null) return;
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // the preview was not running
        }
        try {
            // Rotates the preview 90 degrees clockwise; this is set again on every restart.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Secur.Log(TAG, "Error restarting camera preview: " + e.getMessage());
        }
    }
}
