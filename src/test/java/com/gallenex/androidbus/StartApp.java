/*
 * Finds this package's launcher activity through the package manager and sets it up under
 * Robolectric. It then gives posted work time to finish, draws the window's decor view into a
 * bitmap and writes it as a PNG under the working directory. The native graphics mode is what lets
 * draw produce real pixels rather than an empty bitmap.
 */
package com.gallenex.androidbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Host part of the start command (see README): starts the manifest's launcher activity under
 * Robolectric and saves a screenshot of its window to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// If several activities match, the first is taken; if the manifest declares none for this
		// package, get(0) throws and the run fails before anything is drawn.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// The launcher intent is handed to the activity so it sees the same action and category as
		// a real launch; setup() drives it through create, start, resume and visible.
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		// 50 rounds of 40 ms give background threads about 2 s of real time, and each round runs
		// the main looper's due tasks so their posted results reach the views.
		for (int i = 0; i < 50; i++) {// let the start's background work post its results
			Thread.sleep(40);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this depends on setup having laid out
		// the decor view.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/main.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
