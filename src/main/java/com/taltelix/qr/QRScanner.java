package com.taltelix.qr;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the back camera's preview on a SurfaceView and reads QR codes from its frames. The camera
 * opens once the surface exists; frames are decoded one at a time on a background thread, and the
 * first code found is reported. Listener calls come on the main thread. Use it from the main
 * thread.
 */
public class QRScanner implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface OnEventListener {
        void onCameraOpened();

        void onError(Exception e);

        void onResult(String result);
    }

    private final SurfaceView surfaceView;
    private final OnEventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final QRCodeReader reader = new QRCodeReader();

    private Camera camera;
    private int previewWidth, previewHeight;
    private boolean started = false;
    private boolean finished = false;
    private boolean surfaceReady = false;
    /**
     * True while a frame is being decoded, and for good once a code has been found, so further
     * frames are dropped.
     */
    private volatile boolean decoding = false;

    public QRScanner(SurfaceView surfaceView, OnEventListener listener) {
        this.surfaceView = surfaceView;
        this.listener = listener;
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Opens the camera now if the surface exists, otherwise as soon as it is created.
     */
    public void start() {
        if (started || finished) return;
        started = true;
        if (surfaceReady) openCamera();
    }

    /**
     * Releases the camera and stops decoding; no listener call follows. The scanner cannot be
     * started again.
     */
    public void finish() {
        finished = true;
        surfaceView.getHolder().removeCallback(this);
        releaseCamera();
        decoder.shutdownNow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (started && !finished) openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCamera();
    }

    private void openCamera() {
        if (camera != null) return;
        try {
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId < 0) throw new RuntimeException("No back-facing camera.");
            camera = Camera.open(cameraId);

            // Surface.ROTATION_0..ROTATION_270 are 0..3, so rotation * 90 is the display's angle.
            WindowManager wm = (WindowManager) surfaceView.getContext().getSystemService(Context.WINDOW_SERVICE);
            int degrees = wm.getDefaultDisplay().getRotation() * 90;
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;

            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            listener.onError(e);
            return;
        }
        listener.onCameraOpened();
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Runs on the main thread, where the camera was opened. Frames arrive in the default NV21
     * format, whose first width * height bytes are the luminance plane.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (finished || decoding || data == null) return;
        decoding = true;
        final int width = previewWidth;
        final int height = previewHeight;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        String text = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No readable code in this frame.
        } finally {
            reader.reset();
        }
        if (text == null) {
            decoding = false;
            return;
        }
        final String result = text;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!finished) listener.onResult(result);
            }
        });
    }
}
