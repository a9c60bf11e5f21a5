/*
 * Starts the app from its launcher intent on a fresh server, prints the first screen's class name
 * and visible text, and saves a screenshot of it.
 */
package com.evtavio.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 启动应用（README 的启动命令）：启动服务器替身，像手机一样从清单启动应用，
 * 打印首页显示的文字，截图存到 target/start-home.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {

	/**
	 * The class's native graphics mode makes drawing produce real pixels in the bitmap; the
	 * qualifiers give a 360 by 740 dp xhdpi screen, i.e. 720 by 1480 px.
	 */
	@Test
	public void start() throws Exception {
		AppRun.freshShop();
		Context context = RuntimeEnvironment.getApplication();
		android.app.Activity main = AppRun.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		View screen = main.getWindow().getDecorView();
		System.out.println("===== " + main.getClass().getSimpleName() + " =====\n" + AppRun.texts(screen));

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Relative path, resolved against the test's working directory.
		File file = new File("target/start-home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("截图：" + file.getAbsolutePath());
	}
}
