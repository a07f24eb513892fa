/*
 * Drives the more-tab command list in Robolectric by clicking rows through the adapter and reading
 * the next started Intent from the activity's shadow. One test maps all nine rows to their target
 * screens, then checks that the album row posts its start 500 ms later and shows one toast however
 * often it is tapped. The other test feeds row intents into TopicInfoActivity to check its title
 * and the asset page it loads. setUp resets app state and builds a fresh activity for every test.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoreTabActivityTest {
	private MoreTabActivity a;

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		a = Robolectric.buildActivity(MoreTabActivity.class).setup().get();
	}

	/**
	 * The clicked view is built by the adapter so the click listener gets a real row; the result
	 * is null when the tap started nothing yet.
	 */
	private Intent row(int pos) {
		ListView list = (ListView) a.findViewById(R.id.more_command_list);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void eachRowOpensItsScreen() {
		assertEquals(9, ((ListView) a.findViewById(R.id.more_command_list)).getAdapter().getCount());
		// The null at index 2 is the album row, which starts nothing at tap time and is checked
		// after the loop.
		Class<?>[] screens = {BeautySpotIntroduceActivity.class, TrafficActivity.class, null,
				WeatherActivity.class, TopicInfoActivity.class, SettingsActivity.class,
				TopicInfoActivity.class, AboutUsActivity.class, RecommandActivity.class};
		for (int i = 0; i < 9; i++)
			if (screens[i] != null)
				assertEquals(screens[i].getName(), row(i).getComponent().getClassName());
		// the album opens 500 ms after the tap; a second tap meanwhile is ignored
		assertNull(row(2));
		assertNull(row(2));
		assertEquals("开始加载相册,请稍候...！", ShadowToast.getTextOfLatestToast());
		// A count of 1 shows the second tap added no toast of its own.
		assertEquals(1, ShadowToast.shownToastCount());
		// The main looper is paused, so only advancing it by exactly 500 ms runs the delayed
		// start; the null that follows proves just one start was queued for two taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(PhotoAlbumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void ticketsAndNoticeShowTheirPages() {
		check(row(4), "门票", "beautySpotTecketInfo.html");
		check(row(6), "游客须知", "TourNotice.html");
	}

	/**
	 * The activity is built from the row's own intent, so the title and page come from the extras
	 * MoreTabActivity put there; pages are expected under the android_asset file path.
	 */
	private static void check(Intent it, String title, String page) {
		Activity t = Robolectric.buildActivity(TopicInfoActivity.class, it).setup().get();
		assertEquals(title, ((TextView) t.findViewById(R.id.activity_title)).getText().toString());
		assertEquals("file:///android_asset/" + page,
				shadowOf((WebView) t.findViewById(R.id.topic_info_text)).getLastLoadedUrl());
	}
}
