/*
 * Tests the map activity's two launch types with native graphics enabled, using helpers imported
 * from MapTabActivityTest to find drawn drawables and screen spots. With Type 2 and tour and path
 * indices, the map must draw markers pos_1 to pos_4, one at each sight of that path, and no
 * sight_jd markers. With Type 1 plus coordinates and a name, it must draw one position marker in
 * the map's middle and 8 sight_jd markers. A tap on that marker shows the name. setUp calls
 * gps(true) before each launch.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static com.jalvenor.BeiJingZhiWuYuan.Activity.MapTabActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PositionOfMapTest {
	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		gps(true);
	}

	/**
	 * setClass fills in the component on the caller's intent, so tests pass only the extras.
	 */
	private Activity start(Intent extras) {
		return Robolectric.buildActivity(positionOfMapAcitivty.class,
			extras.setClass(RuntimeEnvironment.getApplication(), positionOfMapAcitivty.class)).setup().get();
	}

	@Test
	public void type2ShowsThePathsNumberedMarkers() {
		Activity a = start(new Intent().putExtra("Type", 2).putExtra("cur_tour", 0).putExtra("cur_path", 0));
		View map = mapView(a);
		VSightDataManager data = new VSightDataManager(a);
		// LoadData runs before getTours so the expected path comes from the same data the activity
		// reads.
		data.LoadData();
		SightInfo[] path = data.getTours()[0].paths[0].sight;
		int[] numbers = {R.drawable.pos_1, R.drawable.pos_2, R.drawable.pos_3, R.drawable.pos_4};
		// The path must hold exactly four sights because only four numbered drawables are checked.
		assertEquals(numbers.length, path.length);
		for (int i = 0; i < path.length; i++) {
			List<Rect> pins = drawn(map, numbers[i]);
			assertEquals(1, pins.size());
			assertPinAt(pins.get(0), spot(map, path[i].longitude, path[i].latitude));
		}
		assertTrue(drawn(map, R.drawable.sight_jd).isEmpty());
	}

	@Test
	public void type1MarksThePointInTheMiddle() {
		Activity a = start(new Intent().putExtra("Type", 1).putExtra("longitude", 116.205).putExtra("latitude", 40.003).putExtra("name", "南门"));
		View map = mapView(a);
		// The middle is in pixels of the map view, so the expected spot follows the map's laid-out
		// size.
		float[] middle = {map.getWidth() / 2f, map.getHeight() / 2f};
		List<Rect> pins = drawn(map, R.drawable.position);
		assertEquals(1, pins.size());
		assertPinAt(pins.get(0), middle);
		assertEquals(8, drawn(map, R.drawable.sight_jd).size());
		tap(map, middle);
		assertEquals("南门", popupName(a));
	}
}
