/*
 * Finds the launcher activity through the package manager instead of naming it, builds it with the
 * launcher intent and drains the main looper before reading the screen. The decor view is then
 * walked for visible texts and drawn into an ARGB bitmap, with real pixels from NATIVE graphics
 * mode at the fixed 360×640 dp xhdpi size.
 */
package com.jalvenor.BeiJingZhiWuYuan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example, not a test: `mvn -q test -Dtest=AppStart` starts the app's launcher activity
 * under Robolectric with the garden-service stand-in on 127.0.0.1, prints the texts on the screen
 * and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started first so the app's URL settings already point at the local service when the
		// activity is created.
		AppTestSupport.startService();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws IndexOutOfBoundsException if no activity
		// declares the launcher category.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + main.getSimpleName() + "; the screen shows:");
		printTexts(screen);
		// The bitmap uses the decor view's laid-out size; a view still at zero size would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The build.dir property overrides the folder; without it the file lands in target under
		// the working directory, which mkdirs creates if absent.
		File png = new File(System.getProperty("build.dir", "target"), "app-start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png);
	}

	private static void printTexts(View view) {
		// Returning here skips the whole subtree, so texts inside a hidden or gone parent are
		// never printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
