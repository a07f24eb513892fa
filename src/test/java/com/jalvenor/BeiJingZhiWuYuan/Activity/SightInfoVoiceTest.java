/*
 * Tests voice playback and the download of its resource pack. setUp starts the service, mounts
 * storage and clears temp files. The download helper taps the voice button, checks the offer and
 * accepts it, after which the download area must be visible. waitForJob polls TempFileManager
 * until no download runs, drains the looper, and expects the area hidden again. One test downloads
 * and then plays and pauses. The other stops the job with the back button, or without the service
 * running, and expects no pack left behind.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.TempFileManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SightInfoVoiceTest {
	private final TempFileManager tfm = new TempFileManager();

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		AppTestSupport.startService();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tfm.clearTempFiles();
	}

	private SightInfoActivity open() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SightInfoActivity.class)
				.putExtra("name", "卧佛寺").putExtra("voice", "wofosi.wav")
				.putExtra("image", "sight/wofosi.jpg").putExtra("info", "sight/wofosi.html");
		return Robolectric.buildActivity(SightInfoActivity.class, it).setup().get();
	}

	// Taps the voice button and accepts the download offer.
	private void download(SightInfoActivity a) {
		a.findViewById(R.id.activity_topright_button).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("收听语音导游讲解,需要下载25.7M资源包!", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the button's listener only
		assertEquals(View.VISIBLE, a.findViewById(R.id.download_area).getVisibility());
	}

	private void waitForJob(SightInfoActivity a) throws InterruptedException {
		// Polling is capped at 200 rounds of 25 ms, about 5 seconds, and the assertion below fails
		// if the job is still running then.
		for (int i = 0; i < 200 && tfm.isCurDownloading(); i++)
			Thread.sleep(25);
		ShadowLooper.idleMainLooper();
		assertFalse(tfm.isCurDownloading());
		assertEquals(View.GONE, a.findViewById(R.id.download_area).getVisibility());
	}

	@Test
	public void voiceButtonDownloadsPackThenPlaysAndPauses() throws Exception {
		SightInfoActivity a = open();
		download(a);
		waitForJob(a);
		assertTrue(tfm.checkVoiceIsDownloaded());
		// After a finished download the progress bar must show 100.
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.download_voice)).getProgress());

		DataSource voice = DataSource.toDataSource(TempFileManager.LOCAL_DATA_PATH + "/wofosi.wav");
		// Registering MediaInfo with a 1000 ms duration and no preparation delay lets the shadow
		// player prepare and start this file right away.
		ShadowMediaPlayer.addMediaInfo(voice, new ShadowMediaPlayer.MediaInfo(1000, 0));
		View button = a.findViewById(R.id.activity_topright_button);
		button.performClick();
		// The player is read from the private field mediaPlayer by reflection, so renaming that
		// field breaks this test.
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer"));
		assertEquals(voice, player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// A second tap on the same button pauses rather than restarts.
		button.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// Clearing temp files must also clear the downloaded mark.
		tfm.clearTempFiles();
		assertFalse(tfm.checkVoiceIsDownloaded());
	}

	@Test
	public void stoppedOrFailedDownloadLeavesNoPack() throws Exception {
		SightInfoActivity a = open();
		// holding the lock the job takes to mark the pack complete keeps it from finishing first
		synchronized (TempFileManager.class) {
			download(a);
			a.findViewById(R.id.activity_topleft_button).performClick(); // back stops the job
		}
		waitForJob(a);
		assertFalse(tfm.checkVoiceIsDownloaded());
		// A size of 0 shows the partly written pack was removed too.
		assertEquals(0, tfm.getTempFilePathSize());

		// Without the service, the job must end without completing the pack, yet still hide the
		// download area.
		AppTestSupport.stopService();
		a = open();
		download(a);
		waitForJob(a);
		assertFalse(tfm.checkVoiceIsDownloaded());
	}
}
