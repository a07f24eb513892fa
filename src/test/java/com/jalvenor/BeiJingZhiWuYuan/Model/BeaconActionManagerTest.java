/*
 * Feeds made-up BLE advertisements into Robolectric's shadow LE scanner and checks the resulting
 * beacon actions. These are a notice activity while the main activity runs, a notification when
 * only the manager exists, and nothing for an unconfigured beacon or a non-iBeacon frame. The
 * Bluetooth-off prompt and the single scan once Bluetooth comes on are checked as well. Every test
 * first clears the static manager and declares the LE feature, and the tests that scan enable the
 * adapter before building anything.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.Activity.BeaconNoticeActivity;
import com.jalvenor.BeiJingZhiWuYuan.Activity.MainNavigatorActivity;
import com.jalvenor.BeiJingZhiWuYuan.Activity.SightInfoActivity;
import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.R;
import com.jalvenor.beacon.support.BeaconManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BeaconActionManagerTest {
	private static final String UUID_ = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	private Application app;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** An advertisement heard by the LE scan: an iBeacon frame, or (type 0x03) some other frame. */
	private void hear(int type, int major, int minor) {
		UUID u = UUID.fromString(UUID_);
		// The buffer fills exactly 30 bytes: 9 header bytes with type at the eighth, 16 for the
		// UUID, 2 each for major and minor, and one final byte; ByteBuffer writes the numbers
		// big-endian.
		ByteBuffer b = ByteBuffer.allocate(30).put(new byte[] { 2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, (byte) type, 0x15 })
				.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59);
		// Every frame comes from the same device address with RSSI -65 and timestamp 0, so
		// repeated calls look like one beacon heard again.
		ScanResult r = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(b.array()), -65, 0);
		ShadowBluetoothLeScanner s = Shadow.extract(adapter.getBluetoothLeScanner());
		// The result goes straight to each registered callback as if the scanner had heard it;
		// with no scan running, the loop does nothing.
		for (ScanCallback cb : s.getScanCallbacks())
			cb.onScanResult(1, r);
		// Idling runs anything the callbacks posted to the main thread, so a started intent or
		// notification exists when hear returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		// Removes and returns the oldest intent the application started, or null when none is
		// left, which is how the tests show that nothing appeared.
		return shadowOf(app).getNextStartedActivity();
	}

	private BeaconAction action(String tag) {
		return new BeaconActionManager(app).getManagerInstance().getActionById(tag);
	}

	@Test
	public void bluetoothOffPromptsThenScansOnceOn() {
		Robolectric.buildActivity(MainNavigatorActivity.class).setup();
		// The adapter is never enabled in this test, so building the main activity must raise the
		// Bluetooth prompt.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("请打开蓝牙"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().getAction());
		ShadowBluetoothLeScanner s = Shadow.extract(adapter.getBluetoothLeScanner());
		assertEquals(0, s.getScanCallbacks().size());
		shadowOf(adapter).setEnabled(true);
		// The state change is broadcast by hand after enabling the shadow adapter; the count of
		// exactly 1 then shows the app started a single scan for it.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, s.getScanCallbacks().size());
	}

	@Test
	public void routeLineInForegroundOpensNoticeAndRoute() {
		shadowOf(adapter).setEnabled(true);
		ActivityController<MainNavigatorActivity> main = Robolectric.buildActivity(MainNavigatorActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Major 1, minor 1 is expected to map to gate_route, whose parameter 经典游览;0;t comes back
		// as the user_route extra.
		hear(2, 1, 1);
		Intent it = nextStarted();
		assertEquals(BeaconNoticeActivity.class.getName(), it.getComponent().getClassName());
		BeaconNoticeActivity n = Robolectric.buildActivity(BeaconNoticeActivity.class, it).setup().get();
		assertTrue(((TextView) n.findViewById(R.id.notice_content)).getText().toString().contains("经典游览"));
		n.findViewById(R.id.command_open).performClick();
		Intent open = nextStarted();
		assertEquals(MainNavigatorActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("经典游览;0;t", open.getStringExtra("user_route"));
		assertTrue(n.isFinishing());
		long popped = action("gate_route").last_pop_time;
		assertTrue(popped > 0);
		// The pop time is checked twice, in the action and as read back through VSightDataManager,
		// so the frequency limit counts from this moment in both places.
		assertEquals(popped, new VSightDataManager(app).getActionLastDoTime("gate_route"));
		main.newIntent(open);
		assertEquals("navi", main.get().getTabHost().getCurrentTabTag());
	}

	@Test
	public void canceledNoticeWaitsForTheDelay() {
		shadowOf(adapter).setEnabled(true);
		Robolectric.buildActivity(MainNavigatorActivity.class).setup();
		hear(2, 1, 2);
		Intent it = nextStarted();
		assertEquals("sight-info", it.getStringExtra("action"));
		BeaconNoticeActivity n = Robolectric.buildActivity(BeaconNoticeActivity.class, it).setup().get();
		assertTrue(((TextView) n.findViewById(R.id.notice_content)).getText().toString().contains("卧佛寺"));
		n.findViewById(R.id.command_cancel).performClick();
		BeaconAction a = action("wofosi_info");
		// Cancel sets a delay instead of a pop time, so last_pop_time stays 0 and only the delay
		// blocks the next notice.
		assertTrue(a.temp_delay_time > 0);
		assertEquals(0, a.last_pop_time);
		assertTrue(n.isFinishing());
		// the beacon leaves and comes back within the delay: no notice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BeaconManager.EXIT_TIMEOUT + 1));
		// The wait above passed EXIT_TIMEOUT, so this hear is a new arrival and only the cancel
		// delay can hold the notice back.
		hear(2, 1, 2);
		assertNull(nextStarted());
		// after the delay it is shown again
		a.temp_delay_time -= a.DEFAULT_DELAY_TIME;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BeaconManager.EXIT_TIMEOUT + 1));
		hear(2, 1, 2);
		assertEquals("wofosi_info", nextStarted().getStringExtra("beacon_id"));
	}

	@Test
	public void sightInfoInBackgroundPostsNotification() {
		shadowOf(adapter).setEnabled(true);
		// Only the manager is built and no activity runs, which this test uses as the background
		// case.
		new BeaconActionManager(app);
		hear(2, 1, 2);
		assertNull(nextStarted());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification no = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(shadowOf(no).getContentText().toString().contains("卧佛寺"));
		// getSavedIntent unwraps the PendingIntent, showing which activity a tap opens and with
		// which extras.
		Intent target = shadowOf(no.contentIntent).getSavedIntent();
		assertEquals(SightInfoActivity.class.getName(), target.getComponent().getClassName());
		assertEquals("卧佛寺", target.getStringExtra("name"));
		assertEquals("sight/wofosi.jpg", target.getStringExtra("image"));
		long popped = action("wofosi_info").last_pop_time;
		assertTrue(popped > 0);
		// the pop time is kept, so the frequency limit holds after the app starts again
		AppTestSupport.resetAppState();
		// action() builds a new manager after the reset, so the equal time has to be read back
		// from stored data rather than kept in the cleared static.
		assertEquals(popped, action("wofosi_info").last_pop_time);
	}

	@Test
	public void unconfiguredBeaconAndOtherFramesDoNothing() {
		shadowOf(adapter).setEnabled(true);
		new BeaconActionManager(app);
		// Minor 9 matches no configured action, and type 3 breaks the iBeacon frame even with the
		// configured major 1, minor 2.
		hear(2, 1, 9);
		hear(3, 1, 2);
		assertNull(nextStarted());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
