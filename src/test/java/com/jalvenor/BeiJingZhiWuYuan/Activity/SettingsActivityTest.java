/*
 * Tests the cache size label in settings. setUp marks external storage as mounted, runs AsyncTask
 * work inline on the calling thread, and empties the temp files, so each test starts from zero.
 * The test writes one file, checks the label, clears the cache through the button and then reopens
 * the screen.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.TempFileManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final TempFileManager tfm = new TempFileManager();

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With Runnable::run as the executor, background work finishes synchronously, and only its
		// posted results wait for idleMainLooper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		tfm.clearTempFiles();
	}

	private SettingsActivity open() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static String cacheLabel(SettingsActivity a) {
		return ((TextView) a.findViewById(R.id.storage_size)).getText().toString();
	}

	@Test
	public void showsCacheSizeAndClearsIt() throws Exception {
		// This is called before the write, which needs LOCAL_DATA_PATH to exist.
		tfm.isStorageFileSystemCreated();
		FileOutputStream out = new FileOutputStream(new File(TempFileManager.LOCAL_DATA_PATH, "wofosi.wav"));
		out.write(new byte[1536]);
		out.close();
		SettingsActivity a = open();
		// 1536 bytes / 1024 = 1.5, shown with two decimals as 1.50KB.
		assertEquals("(1.50KB)", cacheLabel(a));

		a.findViewById(R.id.command_clear_storage).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("(空)", cacheLabel(a));
		assertEquals("已经清空缓存", ShadowToast.getTextOfLatestToast());
		assertEquals(0, tfm.getTempFilePathSize());
		// A newly opened screen recomputes the label and still finds nothing.
		assertEquals("(空)", cacheLabel(open()));
	}
}
