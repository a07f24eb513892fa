/*
 * Keeps one GardenServiceStub per JVM. startService creates it on a free port only when none
 * exists and re-points the app's static URLs on every call. stopService drops it so a later start
 * makes a new one, and resetAppState clears BeaconActionManager's static mg by reflection.
 */
package com.jalvenor.BeiJingZhiWuYuan;

import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconActionManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.ServerLetManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.TempFileManager;
import com.jalvenor.stub.GardenServiceStub;

import java.lang.reflect.Field;

/** Set-up shared by the tests and the start example. */
public class AppTestSupport {
	private static GardenServiceStub service;

	/** The beacon manager is a static that would keep the previous test's context. */
	public static void resetAppState() {
		try {
			Field mg = BeaconActionManager.class.getDeclaredField("mg");
			mg.setAccessible(true);
			mg.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible mg field stops set-up here instead of letting a test run
			// with the previous test's state.
			throw new IllegalStateException(e);
		}
	}

	/** Starts the garden-service stand-in on 127.0.0.1 and points the app's URL settings at it. */
	public static synchronized void startService() {
		if (service == null)
			service = GardenServiceStub.start(0);
		ServerLetManager.serverUrl = service.apiUrl();
		TempFileManager.voicePackUrl = service.voicePackUrl();
	}

	public static synchronized void stopService() {
		if (service != null) {
			service.stop();
			service = null;
		}
	}

	public static synchronized boolean serviceRunning() {
		return service != null;
	}
}
