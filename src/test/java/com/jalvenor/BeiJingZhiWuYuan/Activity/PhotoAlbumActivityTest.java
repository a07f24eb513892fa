/*
 * Tests the waterfall photo album, whose photos are laid out in three columns of two once the
 * activity is built and the main looper drained. After loading, the load indicator is hidden.
 * Tapping an item opens PhotoDetailActivity, whose shown name follows the view pager page. A
 * second test uses a screen 100 dp tall and scrolls the album. It checks that items far from view
 * release their bitmaps, keep their height, and reload the bitmaps on return. Expected names come
 * from VSightDataManager.getAllPhotoAlbum.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.PhotoInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumActivityTest {
	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
	}

	/** Item view of each photo name, collected column by column. */
	private static Map<String, View> items(PhotoAlbumActivity a) {
		// Items are keyed by the name each one displays, so a repeated name would overwrite an
		// entry; the size-6 check later therefore also proves the names differ.
		ViewGroup waterfall = (ViewGroup) a.findViewById(R.id.waterfallImageLayout);
		assertEquals(3, waterfall.getChildCount());
		Map<String, View> items = new HashMap<String, View>();
		for (int c = 0; c < 3; c++) {
			ViewGroup column = (ViewGroup) waterfall.getChildAt(c);
			assertEquals(2, column.getChildCount());
			for (int i = 0; i < column.getChildCount(); i++) {
				View item = column.getChildAt(i);
				items.put(((TextView) item.findViewById(R.id.waterfall_image_name)).getText().toString(), item);
			}
		}
		return items;
	}

	@Test
	public void albumInColumnsTapOpensDetailAndSwipes() {
		// The photos are read in their stored order; photos[2] opens the detail and pager page 3
		// shows photos[3], so the pager uses this same order.
		PhotoInfo[] photos = new VSightDataManager(RuntimeEnvironment.getApplication()).getAllPhotoAlbum();
		PhotoAlbumActivity a = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
		// Draining the looper lets posted loading finish before the columns are counted.
		ShadowLooper.idleMainLooper();
		Map<String, View> items = items(a);
		assertEquals(6, items.size());
		for (PhotoInfo p : photos)
			assertNotNull(p.getName(), items.get(p.getName()));
		assertEquals(View.GONE, a.findViewById(R.id.waterfallimageLoadLayout).getVisibility());

		items.get(photos[2].getName()).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoDetailActivity.class.getName(), intent.getComponent().getClassName());
		PhotoDetailActivity d = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
		TextView name = (TextView) d.findViewById(R.id.spot_name);
		assertEquals(photos[2].getName(), name.getText().toString());
		((ViewPager) d.findViewById(R.id.navi_viewPager)).setCurrentItem(3);
		assertEquals(photos[3].getName(), name.getText().toString());
	}

	private static Bitmap bitmap(View image) {
		// A released item is expected to keep a BitmapDrawable whose bitmap is null; a drawable of
		// another type would throw ClassCastException here.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	@Test
	@Config(qualifiers = "w320dp-h100dp")
	public void farItemsDropTheirBitmapAndGetItBack() {
		PhotoAlbumActivity a = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ScrollView scroll = (ScrollView) a.findViewById(R.id.imageScrollview);
		// findViewById returns the first match depth-first, which is the top item of the first
		// column. The bottom item is the one lower down (top > 0) in the column whose left edge is
		// 0.
		View top = a.findViewById(R.id.waterfall_image), bottom = null;
		for (View item : items(a).values())
			if (item.getTop() > 0 && ((ViewGroup) item.getParent()).getLeft() == 0)
				bottom = item.findViewById(R.id.waterfall_image);
		// The height is recorded before scrolling so the later check shows that dropping a bitmap
		// does not collapse the item.
		int height = top.getHeight();
		// screen 100 px: the top item ends more than a screen above the end of the album
		scroll.scrollTo(0, 10000);
		assertNull(bitmap(top));
		assertNotNull(bitmap(bottom));
		// Layout posted after the bitmap was released runs here, before the height is compared.
		ShadowLooper.idleMainLooper();
		assertEquals(height, top.getHeight());
		// Scrolling back to the top must reload the top item's bitmap.
		scroll.scrollTo(0, 0);
		assertNotNull(bitmap(top));
	}
}
