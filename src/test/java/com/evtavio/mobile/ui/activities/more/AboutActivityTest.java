/*
 * Walks from the main screen's fourth nav tab to the About page and checks the name-and-version
 * line, the QR code and the share payload. The QR bitmap is read back from its ImageView and
 * decoded with ZXing, so the test checks the encoded download address rather than the pixels
 * themselves. Sharing is checked through the last share recorded by UMServiceFactory, whose
 * entries must all carry the same title, text, link and logo.
 */
package com.evtavio.mobile.ui.activities.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.ysc.i5cc.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.UMediaObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 会员中心"关于"：名称与版本、下载地址的二维码、分享 */
	@Test
	public void aboutShowsVersionQrCodeAndShares() throws Exception {
		MainActivity main = AppRun.launch(MainActivity.class);
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		main.findViewById(R.id.aboutView).performClick();
		AboutActivity about = AppRun.next(main);
		assertTrue(AppRun.texts(about.getWindow().getDecorView()).contains("易淘商城 V1.0"));

		// Copies the ARGB pixels row by row (stride equals the width) into one array for
		// RGBLuminanceSource. HybridBinarizer then thresholds that image for QRCodeReader, which
		// throws if it finds no code.
		Bitmap qr = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.QRCodeImageView)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals(ShopServer.BASE + "/appdownload.aspx", decoded);

		about.findViewById(R.id.imgSocial).performClick();
		List<UMediaObject> shared = UMServiceFactory.getLastShare();
		// Five share targets are expected, and the loop below holds each of them to identical
		// content.
		assertEquals(5, shared.size());
		for (UMediaObject m : shared) {
			assertEquals("易淘商城", m.title);
			assertEquals("快来易淘商城一起逛逛吧！", m.shareContent);
			assertEquals(ShopServer.BASE + "/appdownload.aspx", m.targetUrl);
			assertEquals(ShopServer.BASE + "/logo.png", m.shareImage.url);
		}
	}
}
