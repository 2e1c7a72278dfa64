package com.valroro.snipersimulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Back camera preview, shown in the FrameLayout R.id.surfaceView that this view holds, with face
 * detection: each face report goes to the callback with the latest preview frame.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.FaceDetectionListener {

    public interface CameraViewCallback {
        void OnShot(Bitmap bitmap);

        void OnFaceDetect(Bitmap frame, float x, float y);
    }

    private Camera camera;
    private CameraViewCallback callback;
    private boolean faceDetection = false;
    private byte[] frame;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public void open() {
        // Every other method except onResume expects a camera opened here; after onPause the field
        // is null until onResume reopens it.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.setFaceDetectionListener(this);
        addPreview();
    }

    /**
     * The activity empties R.id.surfaceView when it pauses, so a new surface is put back here.
     */
    private void addPreview() {
        FrameLayout surfaceView = findViewById(R.id.surfaceView);
        // A surface that is still attached is kept, so a resume without a pause in between does
        // not stack a second one.
        if (surfaceView.getChildCount() == 0) {
            SurfaceView surface = new SurfaceView(getContext());
            surface.getHolder().addCallback(this);
            surfaceView.addView(surface);
        }
    }

    public void resumeCamera() {
        if (camera != null) camera.startPreview();
    }

    /**
     * Switches the torch where the camera offers one.
     */
    public void enableFlash(boolean on) {
        // Needs an open camera. With no torch offered, the flash mode is left as it was.
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * The wish is kept even where the device cannot detect faces, so onResume can restore it after
     * reopening.
     */
    public void startFaceDetection(boolean enable) {
        faceDetection = enable;
        if (!enable) {
            camera.stopFaceDetection();
        } else if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

    public void onPause() {
        if (camera == null) return;
        // Detection and frame delivery stop before release, so no report reaches this view from a
        // released camera.
        camera.stopFaceDetection();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Null marks the camera as released; onResume checks it to decide whether to open again.
        camera = null;
    }

    public void onResume() {
        if (camera == null) {
            open();
            // A newly opened camera starts without face detection.
            if (faceDetection) startFaceDetection(true);
        } else {
            addPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the latest frame is kept. It stays null until the first preview frame, and face
        // reports before then go out as no face.
        frame = data;
    }

    /**
     * The first face's centre, mapped from the camera's -1000..1000 space to this view, goes to
     * the callback with the latest frame; a report with no face goes as (null, 0, 0).
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        if (!faceDetection || callback == null) return;
        if (faces.length == 0 || frame == null) {
            callback.OnFaceDetect(null, 0, 0);
            return;
        }
        Rect rect = faces[0].rect;
        // The 2000f forces float division. Example: a centre x of 500 gives (500 + 1000) / 2000 =
        // 0.75 of the width; -1000 gives 0 and 1000 gives the full width.
        callback.OnFaceDetect(frameBitmap(), (rect.centerX() + 1000) / 2000f * getWidth(),
                (rect.centerY() + 1000) / 2000f * getHeight());
    }

    /**
     * The NV21 frame's luminance as a grey picture.
     */
    private Bitmap frameBitmap() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // In NV21 the first width*height bytes are luminance. For 640x480 that is 307,200 bytes of
        // the 460,800, and the colour bytes after them are ignored.
        int[] pixels = new int[size.width * size.height];
        for (int i = 0; i < pixels.length; i++) {
            // Java bytes are signed, so the mask turns a stored -56 back into 200.
            int grey = frame[i] & 0xff;
            // An opaque grey with the same value in red, green and blue: 0x80 gives 0xff808080.
            pixels[i] = 0xff000000 | grey << 16 | grey << 8 | grey;
        }
        return Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
    }
}
