/*
 * Robolectric tests of the map tab. Helpers switch GPS, feed simulated fixes, find the map view,
 * turn a longitude and latitude into a pixel on the overview, and collect where a given bitmap is
 * drawn. The tests then tap markers, locate, wait out timeouts and zoom. Each test starts from
 * reset app state with GPS on and a new activity.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.SightInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics give views real sizes and a working draw, which spot() and drawn() depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabActivityTest {
	private MapTabActivity activity;
	private View map, back;

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		gps(true);
		activity = Robolectric.buildActivity(MapTabActivity.class).setup().get();
		map = mapView(activity);
		back = activity.findViewById(R.id.activity_topleft_button);
	}

	static void gps(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	static void fix(double lon, double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setTime(System.currentTimeMillis());
		// idle(0) runs any waiting main-loop work, so the map has handled the fix before the test
		// checks it.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle(0);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The map view: first child of the container the map puts into beautyspot_map_navigate. */
	static View mapView(Activity a) {
		// Runs pending main-loop tasks first, so that the map's container has been added.
		idle(0);
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.beautyspot_map_navigate)).getChildAt(0)).getChildAt(0);
	}

	/** Where a point lies on the overview (level 1): linear between the corners of the 1000x900 image. */
	static float[] spot(View map, double lon, double lat) {
		// The 1000x900 image is scaled by the smaller ratio and centred. Example: a 500x600 view
		// gives s = 0.5, and the west edge 116.191616 maps to x = 250 − 500 × 0.5 = 0. Latitude
		// falls downward: 40.011843 is the top row and 39.992283 the bottom.
		float s = Math.min(map.getWidth() / 1000f, map.getHeight() / 900f);
		return new float[] {map.getWidth() / 2f + (float) ((lon - 116.191616) / (116.212728 - 116.191616) * 1000 - 500) * s,
			map.getHeight() / 2f + (float) ((lat - 40.011843) / (39.992283 - 40.011843) * 900 - 450) * s};
	}

	/** Where the map draws the drawable's bitmaps. */
	static List<Rect> drawn(View map, int resId) {
		final List<Rect> rects = new ArrayList<Rect>();
		// The map must draw this very Bitmap object, because drawBitmap is matched by identity and
		// only the Rect-to-Rect overload is recorded.
		final Bitmap marker = ((BitmapDrawable) map.getResources().getDrawable(resId)).getBitmap();
		// The bitmap behind the canvas is only a target and is never read.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
				if (b == marker) rects.add(new Rect(dst));
			}
		});
		return rects;
	}

	/** A pin (origin code 3) stands with the middle of its bottom edge on the spot. */
	static void assertPinAt(Rect r, float[] p) {
		assertEquals(p[0], r.centerX(), 1.5f);
		assertEquals(p[1], r.bottom, 1.5f);
	}

	static void touch(View v, long t, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Taps just above the spot, and waits out the double-tap time. */
	static void tap(View v, float[] p) {
		long t = SystemClock.uptimeMillis();
		// Two pixels above the spot lies inside a pin that stands on it.
		touch(v, t, MotionEvent.ACTION_DOWN, p[0], p[1] - 2);
		touch(v, t + 50, MotionEvent.ACTION_UP, p[0], p[1] - 2);
		// 500 ms passes the double-tap window, so the tap is handled as a single one.
		idle(500);
	}

	static String popupName(Activity a) {
		TextView name = (TextView) a.findViewById(R.id.sight_tv);
		// Gives null when the box holding the name is hidden, that is, when no popup is open.
		return ((View) name.getParent()).getVisibility() == View.VISIBLE ? name.getText().toString() : null;
	}

	@Test
	public void markerPerSightTapOpensPopupAndInfoTapOffCloses() {
		VSightDataManager data = new VSightDataManager(activity);
		data.LoadData();
		List<Rect> pins = drawn(map, R.drawable.sight_jd);
		// The data holds eight sights, so eight pins are expected.
		assertEquals(8, pins.size());
		for (SightInfo s : data.getSights().values()) {
			float[] p = spot(map, s.longitude, s.latitude);
			boolean pinned = false;
			// A pin belongs to a sight when its bottom centre lies within 2 px of the sight's
			// spot.
			for (Rect r : pins) pinned |= Math.abs(r.centerX() - p[0]) < 2 && Math.abs(r.bottom - p[1]) < 2;
			assertTrue(s.name, pinned);
			tap(map, p);
			assertEquals(s.name, popupName(activity));
		}
		activity.findViewById(R.id.sight_info).performClick();
		assertEquals(SightInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// (3, 5) is a bare corner of the map, away from every pin.
		tap(map, new float[] {3, 5});
		assertEquals(null, popupName(activity));
	}

	@Test
	public void locateInsideShowsMyPositionOutsideSaysSo() {
		activity.findViewById(R.id.activity_topright_button).performClick();
		// The point lies between the image's corners, so the green pin is centred on it and the
		// back button appears.
		fix(116.2032, 39.9975);
		assertEquals(View.VISIBLE, back.getVisibility());
		Rect me = drawn(map, R.drawable.pin_green).get(0);
		float[] p = spot(map, 116.2032, 39.9975);
		assertEquals(p[0], me.exactCenterX(), 1.5f);
		assertEquals(p[1], me.exactCenterY(), 1.5f);

		activity.findViewById(R.id.activity_topright_button).performClick();
		// A point outside the corners brings the out-of-range alert instead.
		fix(116.25, 39.95);
		assertEquals("当前不在景区范围内,无法定位!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void earlierTimeoutDoesNotEndALaterLocate() {
		activity.findViewById(R.id.activity_topright_button).performClick();
		fix(116.2032, 39.9975);
		idle(10000);
		// The first locate's timer is still running; 10 s plus 6 s would have expired it, yet the
		// fix that arrives 6 s into the second locate must still be drawn.
		activity.findViewById(R.id.activity_topright_button).performClick();
		idle(6000);
		fix(116.2, 40.005);
		Rect me = drawn(map, R.drawable.pin_green).get(0);
		float[] p = spot(map, 116.2, 40.005);
		assertEquals(p[0], me.exactCenterX(), 1.5f);
		assertEquals(p[1], me.exactCenterY(), 1.5f);
	}

	@Test
	public void locateWithoutFixOrWithGpsOffSaysSo() {
		activity.findViewById(R.id.activity_topright_button).performClick();
		// Fifteen seconds without a fix is long enough for the locate to time out.
		idle(15000);
		assertEquals("不能获取GPS信号,定位失败！\n请确认所处位置能够接收到卫星GPS信号",
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		gps(false);
		activity.findViewById(R.id.activity_topright_button).performClick();
		// With GPS off the locate button asks first, and the dialog's positive button opens the
		// location settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void zoomInLeavesNaviModeBackReturns() {
		assertEquals(View.GONE, back.getVisibility());
		Rect a = drawn(map, R.drawable.sight_jd).get(0), b = drawn(map, R.drawable.sight_jd).get(1);
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart at the same point form a double tap, which zooms in.
		touch(map, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(map, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, t + 200, MotionEvent.ACTION_UP, 100, 100);
		idle(500);
		assertEquals(View.VISIBLE, back.getVisibility());
		Rect a2 = drawn(map, R.drawable.sight_jd).get(0), b2 = drawn(map, R.drawable.sight_jd).get(1);
		// The zoom doubles the horizontal distance between two pins, to within 2 px.
		assertEquals(2 * (b.centerX() - a.centerX()), b2.centerX() - a2.centerX(), 2);

		// Back returns to the overview, where the first pin is drawn exactly where it was before.
		back.performClick();
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(a, drawn(map, R.drawable.sight_jd).get(0));
	}
}
