/*
 * Opens the camera while resumed, shows its preview on a SurfaceView and tries to decode a QR code
 * from each preview frame; the first decoded text is returned with RESULT_OK and the activity
 * finishes. The preview starts only once both the camera (opened in onResume) and the surface
 * (surfaceCreated) exist, so whichever comes second starts it. Without camera permission it asks
 * in onCreate, and a denial finishes with no result set, which the caller sees as RESULT_CANCELED.
 * onPause detaches the frame callback and releases the camera.
 */
package com.velrotro.gpms365;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera; the result intent carries SCANNER_RESULT_DATA and the CallbackFuncName extra back.
 */
public class QRCodeScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QRCodeScanner";
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * A single reader is reused for every frame.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceHolder mHolder;
    /**
     * False until surfaceCreated; the camera can already be open in onResume before the surface
     * exists.
     */
    private boolean mHasSurface;
    private Camera mCamera;
    /**
     * Read in onResume and needed to interpret the raw bytes of each frame.
     */
    private Camera.Size mPreviewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);
        mHolder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        mHolder.addCallback(this);
        // While permission is missing, onResume opens nothing; the permission dialog pauses the
        // activity, and the onResume that follows a grant opens the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted, and it is treated like a
        // denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Camera.open() gives null when the device has no back-facing camera.
            mCamera = Camera.open();
            if (mCamera == null) {
                finish();
                return;
            }
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // Registered before the preview starts, so no frame is missed.
            mCamera.setPreviewCallback(this);
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared first, so frames stop before the camera is stopped and
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated; it returns early until both the camera and
        // the surface are present.
        if (mCamera == null || !mHasSurface) return;
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Unable to show the camera preview", e);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview is not stopped here; the camera is stopped and released in onPause.
        mHasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame without a readable code makes decode throw a ReaderException, which is swallowed
        // so the next frame is tried.
        try {
            // Only the first width × height bytes are read, the luma plane of the frame, uncropped
            // and not mirrored; for a 640 × 480 preview that is the first 307200 bytes, and the
            // chroma bytes after them are ignored.
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    mPreviewSize.width, mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false)))).getText();
            // The callback name from the launching intent is sent back, so the caller knows which
            // page function receives the text.
            setResult(RESULT_OK, new Intent().putExtra("SCANNER_RESULT_DATA", text)
                    .putExtra("CallbackFuncName", getIntent().getStringExtra("CallbackFuncName")));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame
        }
    }
}
