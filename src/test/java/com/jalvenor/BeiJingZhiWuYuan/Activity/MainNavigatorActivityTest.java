/*
 * Robolectric tests of the four-tab main activity: the tab order and tags, the swap between each
 * tab's plain and selected icon, the delayed first switch to the map tab, and the double press of
 * back that goes to the home screen. App state is reset and a fresh activity is built before each
 * test.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TabHost;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainNavigatorActivityTest {
	private MainNavigatorActivity a;
	private TabHost host;

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		a = Robolectric.buildActivity(MainNavigatorActivity.class).setup().get();
		host = a.getTabHost();
	}

	/**
	 * Reads back the resource id that each tab's icon drawable was created from, so the plain icon
	 * can be told apart from the selected one ending in 1.
	 */
	private int[] icons() {
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++)
			ids[i] = shadowOf(((ImageView) host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.icon))
					.getDrawable()).getCreatedFromResId();
		return ids;
	}

	/**
	 * Advances the main looper's clock, which runs the delayed switch to the map tab.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void tabsInOrderAndSelectedIconSwaps() {
		assertEquals(4, host.getTabWidget().getTabCount());
		assertEquals("topic", host.getCurrentTabTag());
		assertEquals(R.drawable.topic1, icons()[0]);
		host.setCurrentTab(1);
		assertEquals("navi", host.getCurrentTabTag());
		assertEquals(R.drawable.topic, icons()[0]);
		assertEquals(R.drawable.gai1, icons()[1]);
		host.setCurrentTab(3);
		assertEquals("more", host.getCurrentTabTag());
		int[] ids = icons();
		assertEquals(R.drawable.gai, ids[1]);
		assertEquals(R.drawable.more1, ids[3]);

		// the map tab (child 2): the first tap toasts and switches 1 s later, later taps at once
		host.getTabWidget().getChildAt(2).performClick();
		assertEquals("开始加载景区地图,请稍候...！", ShadowToast.getTextOfLatestToast());
		// Right after the click the switch is still pending.
		assertEquals("more", host.getCurrentTabTag());
		idle(1000);
		assertEquals("map", host.getCurrentTabTag());
		ids = icons();
		assertEquals(R.drawable.map1, ids[2]);
		assertEquals(R.drawable.more, ids[3]);
		host.setCurrentTab(0);
		host.getTabWidget().getChildAt(2).performClick();
		assertEquals("map", host.getCurrentTabTag());
		// The second tap switched without a toast, so only one was ever shown.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void backTwiceWithinTwoSecondsGoesHome() {
		host.setCurrentTab(3);
		// Back is sent to the More tab's own activity, which handles the double press.
		MoreTabActivity more = (MoreTabActivity) a.getCurrentActivity();
		back(more);
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		// The first press only warns and starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		back(more);
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The second press starts the home screen and shows no second toast.
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private static void back(MoreTabActivity more) {
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
