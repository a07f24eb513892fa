/*
 * The scan callback turns each result into an IBeacon and checks it against every region. If any
 * matching region ranges, the ring listener gets the beacon at once; if any monitors, the beacon
 * is stored in m_inside by its key. A delayed runnable on the main handler runs while m_inside is
 * non-empty. It removes beacons not seen for EXIT_TIMEOUT and tells the monitor listener. Set
 * regions and listeners before startLookBeacons. The Application lifecycle callbacks drive the
 * foreground test, and sendNotifyMessage is independent of scanning.
 */
package com.jalvenor.beacon.support;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Looks for iBeacons with Android's Bluetooth LE scanner. Beacons are matched against the regions
 * added with addBeaconFiler; monitoring reports a beacon entering a region and leaving it (not
 * heard for EXIT_TIMEOUT), ranging reports every sighting. Callbacks run on the main thread.
 */
public class BeaconManager {

	/** A monitored beacon not heard for this long has left its region. */
	public static final long EXIT_TIMEOUT = 10000;
	private static final String CHANNEL_ID = "beacon_notice";
	/**
	 * Static and incremented per notification, so each gets its own id and request code and older
	 * notifications keep their own intents.
	 */
	private static int notifyId = 0;

	public interface OnBeaconServiceConnectedListener {
		void onConnected();
	}

	public interface onBeaconMonitorDataChangedListener {
		void onBeaconMonitorDataChanged(IBeacon beacon, boolean inScope);
	}

	public interface onBeaconRingDataChangedListener {
		void onBeaconRingDataChanged(IBeacon beacon);
	}

	private static class Region {
		String uuid;
		long major, minor;	// -1: any
		boolean monitoring, ranging;

		/**
		 * UUIDs compare case-insensitively; a negative major or minor matches any value.
		 */
		boolean contains(IBeacon b) {
			return uuid.equalsIgnoreCase(b.getProximityUuid())
					&& (major < 0 || major == b.getMajor())
					&& (minor < 0 || minor == b.getMinor());
		}
	}

	private Context m_ct;
	private BluetoothAdapter m_adapter;
	private List<Region> m_regions = new ArrayList<Region>();
	/**
	 * Keyed by IBeacon.key(), each value being the latest sighting; the exit check is pending
	 * exactly while this map is non-empty.
	 */
	private Map<String, IBeacon> m_inside = new HashMap<String, IBeacon>();
	private Handler m_handler = new Handler(Looper.getMainLooper());
	private onBeaconMonitorDataChangedListener m_monitorListener;
	private onBeaconRingDataChangedListener m_ringListener;
	/**
	 * Activities started minus stopped. Example: A starts (1), B starts (2), A stops (1), so the
	 * app is still in the foreground.
	 */
	private int m_startedActivities = 0;

	/** Below 0: no Bluetooth LE on this device, 0: Bluetooth is off, above 0: ready. */
	public static int checkAvailability(Context ct) {
		BluetoothAdapter adapter = getAdapter(ct);
		// A missing adapter and a missing LE feature both give -1, before the adapter's on state
		// is asked.
		if (adapter == null
				|| !ct.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return -1;
		return adapter.isEnabled() ? 1 : 0;
	}

	private static BluetoothAdapter getAdapter(Context ct) {
		BluetoothManager bm = (BluetoothManager) ct.getSystemService(Context.BLUETOOTH_SERVICE);
		return bm == null ? null : bm.getAdapter();
	}

	public BeaconManager(Context ct) {
		// The application context keeps the manager from holding an activity; the cast below needs
		// this to be the Application.
		m_ct = ct.getApplicationContext();
		m_adapter = getAdapter(m_ct);
		// The app is in the foreground while one of its activities is started.
		((Application) m_ct).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity a) { m_startedActivities++; }
			public void onActivityStopped(Activity a) { m_startedActivities--; }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** The manager needs no service to bind: it is ready at once. */
	public void Connect(OnBeaconServiceConnectedListener listener) {
		// Called synchronously, before Connect returns.
		listener.onConnected();
	}

	/**
	 * Adds a region: beacons of this uuid (and major, and minor). monitoring: report entering and
	 * leaving the region to the monitor listener; ranging: report each sighting in it to the ring
	 * listener.
	 */
	public void addBeaconFiler(String uuid, long major, long minor, boolean monitoring, boolean ranging) {
		Region r = new Region();
		r.uuid = uuid;
		r.major = major;
		r.minor = minor;
		r.monitoring = monitoring;
		r.ranging = ranging;
		// Regions are never merged or removed; a beacon matching several gets the OR of their
		// flags.
		m_regions.add(r);
	}

	public void addBeaconFiler(String uuid, long major, boolean monitoring, boolean ranging) {
		addBeaconFiler(uuid, major, -1, monitoring, ranging);
	}

	public void addBeaconFiler(String uuid, boolean monitoring, boolean ranging) {
		addBeaconFiler(uuid, -1, -1, monitoring, ranging);
	}

	public void registMonitorDataChangedListener(onBeaconMonitorDataChangedListener listener) {
		m_monitorListener = listener;
	}

	public void registRingDataChangedListener(onBeaconRingDataChangedListener listener) {
		m_ringListener = listener;
	}

	/** Starts the LE scan; with Bluetooth off, as soon as it is turned on. */
	public void startLookBeacons() {
		if (m_adapter.isEnabled()) {
			m_adapter.getBluetoothLeScanner().startScan(m_scanCallback);
			return;
		}
		// Waits for the adapter's state change to STATE_ON and ignores other states; it then
		// unregisters itself and starts the same scan.
		m_ct.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
					m_ct.unregisterReceiver(this);
					m_adapter.getBluetoothLeScanner().startScan(m_scanCallback);
				}
			}
		}, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	public boolean isCurAppRunInForeGroundModel() {
		return m_startedActivities > 0;
	}

	/** Posts a system notification that opens intent when tapped. */
	public void sendNotifyMessage(String title, String text, Intent intent) {
		NotificationManager nm = (NotificationManager) m_ct.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb;
		// Notification channels exist from API 26; older versions build without one.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "信标通知",
					NotificationManager.IMPORTANCE_DEFAULT));
			nb = new Notification.Builder(m_ct, CHANNEL_ID);
		} else
			nb = new Notification.Builder(m_ct);
		int id = ++notifyId;
		// The intent is started from the application context, not an activity, which needs a new
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(m_ct, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = nb.setSmallIcon(m_ct.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		nm.notify(id, n);
	}

	private ScanCallback m_scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Advertisements that are not iBeacon frames give null and are dropped.
			IBeacon beacon = IBeacon.fromScanResult(result);
			if (beacon != null)
				onBeaconSeen(beacon);
		}
	};

	private void onBeaconSeen(IBeacon beacon) {
		boolean monitored = false, ranged = false;
		for (Region r : m_regions) {
			if (r.contains(beacon)) {
				// Flags are OR-ed over every region that contains the beacon, so one ranging
				// region is enough for a ring report.
				monitored |= r.monitoring;
				ranged |= r.ranging;
			}
		}
		if (ranged && m_ringListener != null)
			m_ringListener.onBeaconRingDataChanged(beacon);
		if (!monitored)
			return;
		// Checked before the put: the first beacon to enter starts the exit timer, and later ones
		// rely on its rescheduling.
		if (m_inside.isEmpty())
			m_handler.postDelayed(m_exitCheck, EXIT_TIMEOUT);
		// put replaces the stored sighting, so its seenTime is refreshed; only a key not already
		// inside reports entering.
		if (m_inside.put(beacon.key(), beacon) == null && m_monitorListener != null)
			m_monitorListener.onBeaconMonitorDataChanged(beacon, true);
	}

	private Runnable m_exitCheck = new Runnable() {
		public void run() {
			long now = SystemClock.elapsedRealtime(), next = EXIT_TIMEOUT;
			List<IBeacon> left = new ArrayList<IBeacon>();
			for (Iterator<IBeacon> it = m_inside.values().iterator(); it.hasNext();) {
				IBeacon b = it.next();
				// Example: a beacon seen 3000 ms ago has rest 7000; one seen 12000 ms ago has rest
				// -2000 and leaves. The next check runs after the smallest rest left.
				long rest = b.seenTime + EXIT_TIMEOUT - now;
				if (rest <= 0) {
					it.remove();
					left.add(b);
				} else if (rest < next)
					next = rest;
			}
			// When nothing remains the runnable is not reposted; the next monitored sighting
			// starts it again.
			if (!m_inside.isEmpty())
				m_handler.postDelayed(this, next);
			// Leaving is reported after the map and timer are updated, so a listener sees the new
			// state.
			for (IBeacon b : left)
				if (m_monitorListener != null)
					m_monitorListener.onBeaconMonitorDataChanged(b, false);
		}
	};
}
