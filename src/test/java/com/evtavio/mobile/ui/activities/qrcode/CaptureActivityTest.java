/*
 * Tests the QR scan screen by feeding fake preview frames through Robolectric's shadow camera.
 * frame encodes text as a QR matrix and paints it onto the luminance plane of an NV21 buffer the
 * size of the preview. The test sends a blank frame first, then a plain-text code whose text must
 * be shown, then a URL code that must open the web view screen with that address.
 */
package com.evtavio.mobile.ui.activities.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.ysc.i5cc.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/** 相机的一帧预览（NV21）：亮度平面画上二维码 */
	private static byte[] frame(String text, Camera.Size size) throws Exception {
		// The code is square with sides equal to the preview height, so it fits when the preview
		// is wider than it is tall.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		// NV21 holds width × height luminance bytes followed by half as many chroma bytes. For
		// example, 640 × 480 needs 307200 + 153600 = 460800 bytes. The chroma part is left at
		// zero.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				data[y * size.width + x] = (byte) (x < m.getWidth() && m.get(x, y) ? 0 : 255);
		return data;
	}

	/** 扫一扫：空白帧继续扫，文字显示出来，网址用网页打开 */
	@Test
	public void scanShowsTextAndOpensAddress() throws Exception {
		CaptureActivity capture = AppRun.launch(CaptureActivity.class);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.previewView);
		SurfaceHolder holder = preview.getHolder();
		// Calls surfaceCreated on every registered callback, standing in for the device creating
		// the preview surface.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(holder); // 设备给出预览画面
		// Reads the screen's private camera field by reflection so its shadow can be driven.
		Camera opened = ReflectionHelpers.getField(capture, "camera"); // 界面打开的相机
		ShadowCamera camera = shadowOf(opened);
		Camera.Size size = opened.getParameters().getPreviewSize();

		// An all-zero frame holds no code, so the screen has to keep scanning for the next frame
		// to be decoded.
		camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		camera.invokePreviewCallback(frame("COUPON-100-10", size));
		TextView result = (TextView) capture.findViewById(R.id.resultTextView);
		assertEquals("COUPON-100-10", result.getText().toString());

		// A URL is not just displayed: it must start the web view screen with that address.
		camera.invokePreviewCallback(frame("http://127.0.0.1:18765/AppShop/ProductDetails.aspx?productId=1", size));
		Intent web = shadowOf(capture).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18765/AppShop/ProductDetails.aspx?productId=1", web.getStringExtra("webUrl"));
	}
}
