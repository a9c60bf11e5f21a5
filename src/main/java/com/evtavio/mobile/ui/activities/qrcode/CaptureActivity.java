/*
 * Scanner screen: the camera preview runs on a SurfaceView and frames are decoded one at a time
 * with a QR reader. The camera opens only once the surface exists and the activity is resumed:
 * surfaceCreated and onResume each call startCamera, and onPause and surfaceDestroyed release it.
 * A one-shot preview callback delivers a single frame. A failed decode re-arms the callback; a
 * decoded web address opens the web page and finishes; other text is shown on screen.
 */
package com.evtavio.mobile.ui.activities.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.ysc.i5cc.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫一扫：从相机预览帧中识别二维码，网址用网页打开，其他内容直接显示
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; onResume uses it to tell whether
     * the surface is ready.
     */
    private SurfaceHolder holder;
    private TextView resultTextView;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        resultTextView = (TextView) findViewById(R.id.resultTextView);
        ((SurfaceView) findViewById(R.id.previewView)).getHolder().addCallback(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch the surface may not exist yet; surfaceCreated then starts the camera
        // instead.
        if (holder != null) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    private void startCamera() {
        // Prevents a second open when both onResume and surfaceCreated fire.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            resultTextView.setText("无法打开相机");
            // Releases a camera that opened but failed in a later step, and resets the field so a
            // later start can try again.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // Clears the frame callback before release, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The source reads the first width*height bytes as luminance, which matches the default
        // NV21 preview format.
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            // decode throws when no code is found, which sends control to the catch below.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // After a success the callback is not re-armed, so scanning stops. Plain text stays on
            // screen until the camera restarts.
            onDecoded(result.getText());
        } catch (Exception e) {
            // 本帧未识别到二维码，继续取下一帧
            if (camera != null) {
                // camera is null once it is stopped, so nothing is re-armed after a pause.
                camera.setOneShotPreviewCallback(this);
            }
        }
    }

    private void onDecoded(String text) {
        if (text.startsWith("http://") || text.startsWith("https://")) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", text);
            startActivity(intent);
            finish();
        } else {
            resultTextView.setText(text);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        stopCamera();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            finish();
        }
    }
}
