/*
 * Tests the navigation tab: its tour list, the left slide-out panel that picks another tour and
 * path, a drag that closes that panel, and a route preset saved before launch. In the tour list,
 * row 0 is the path's header and every later row is one sight. Helpers read the row texts, click a
 * row and then drain the main looper so posted work runs before assertions. They also press the
 * top-right button and check that the map intent carries Type 2 with the current tour and path
 * indices. Each test resets app state first, so a preset route stored by one test cannot reach
 * another.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NaviTabActivityTest {
	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
	}

	// header text, then one sight name per row
	private static List<String> rows(NaviTabActivity a) {
		// Row 0 uses a different layout, so its text comes from tour_name while later rows read
		// sight_name; a list holding only the header yields one element.
		ListView list = (ListView) a.findViewById(R.id.tour_list);
		ListAdapter ad = list.getAdapter();
		List<String> out = new ArrayList<String>();
		out.add(((TextView) ad.getView(0, null, list).findViewById(R.id.tour_name)).getText().toString());
		for (int i = 1; i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, list).findViewById(R.id.sight_name)).getText().toString());
		return out;
	}

	private static void click(NaviTabActivity a, int listId, int pos) {
		ListView list = (ListView) a.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		// Draining the looper runs anything the click handler posted, such as the panel hiding,
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private static Intent mapIntent(NaviTabActivity a, int tour, int path) {
		a.findViewById(R.id.activity_topright_button).performClick();
		// This consumes the next started activity, so any intent a test still needs must be taken
		// before calling this.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(positionOfMapAcitivty.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getIntExtra("Type", 0));
		assertEquals(tour, it.getIntExtra("cur_tour", -1));
		assertEquals(path, it.getIntExtra("cur_path", -1));
		return it;
	}

	@Test
	public void firstPathRowsAndSightRowOpensSight() {
		NaviTabActivity a = Robolectric.buildActivity(NaviTabActivity.class).setup().get();
		assertEquals(Arrays.asList("春季经典路线", "碧桃园", "牡丹园", "展览温室", "卧佛寺"), rows(a));
		click(a, R.id.tour_list, 0);
		// The header row starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		click(a, R.id.tour_list, 3);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(SightInfoActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("展览温室", it.getStringExtra("name"));
		assertEquals("wenshi.wav", it.getStringExtra("voice"));
		assertEquals("sight/wenshi.jpg", it.getStringExtra("image"));
		assertEquals("sight/wenshi.html", it.getStringExtra("info"));
		// A fresh launch with no preset shows tour 0, path 0.
		mapIntent(a, 0, 0);
	}

	@Test
	public void panelPicksAnotherPath() {
		NaviTabActivity a = Robolectric.buildActivity(NaviTabActivity.class).setup().get();
		View panel = a.findViewById(R.id.left_pop_list_view);
		a.findViewById(R.id.activity_topleft_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// A scrollX of 0 means the panel is fully slid out, not part way.
		assertEquals(0, panel.getScrollX());
		// panel rows: tour title, its four paths, next tour title, ... -> row 7 is tour 1 path 1
		click(a, R.id.left_pop_list, 7);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(Arrays.asList("夏季深度路线", "樱桃沟", "卧佛寺", "梁启超墓", "曹雪芹纪念馆", "碧桃园"), rows(a));
		// The indices match row 7: row 5 is tour 1's title, row 6 its path 0, and row 7 its path
		// 1.
		mapIntent(a, 1, 1);
	}

	@Test
	public void panelDraggedFullyClosedLetsSightRowsOpenAgain() {
		NaviTabActivity a = Robolectric.buildActivity(NaviTabActivity.class).setup().get();
		a.findViewById(R.id.activity_topleft_button).performClick();
		ShadowLooper.idleMainLooper();
		View list = a.findViewById(R.id.tour_list), panel = a.findViewById(R.id.left_pop_list_view);
		long t = SystemClock.uptimeMillis();
		// The drag starts at x=300, moves 20 px left, then jumps to x=0, with events 20 ms apart
		// and the up at 60 ms. The events go to the tour list, not the panel, so the list's touch
		// handling must close the panel.
		int[] xs = {300, 280, 0};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
		for (int i = 0; i < xs.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 0, 100, 0));
		assertEquals(View.GONE, panel.getVisibility());
		// After the drag, a sight row must start SightInfoActivity again, so whatever the open
		// panel did to row taps is undone.
		click(a, R.id.tour_list, 3);
		assertEquals(SightInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void beaconRouteAppliedOnceWithSeasonPath() {
		VSightDataManager dm = new VSightDataManager(RuntimeEnvironment.getApplication());
		// The preset is stored before launch; the empty value at 198 shows the activity consumed
		// it, so a second launch would not apply it again.
		dm.setMenuRouteData("深度游览;1;t");
		NaviTabActivity a = Robolectric.buildActivity(NaviTabActivity.class).setup().get();
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// For example, month 3 gives 3/3=1, +3=4, mod 4=0; month 12 gives 12%12=0, then 0+3=3;
		// month 1 gives 1/3=0, so also 3.
		int season = (month % 12 / 3 + 3) % 4; // Mar-May 0, Jun-Aug 1, Sep-Nov 2, Dec-Feb 3
		String[] names = {"春季深度路线", "夏季深度路线", "秋季深度路线", "冬季深度路线"};
		assertEquals(names[season], rows(a).get(0));
		assertEquals("", dm.getMenuRouteData());
		// The tour index stays 1 while the path index follows the season computed from the current
		// month.
		mapIntent(a, 1, season);
	}
}
