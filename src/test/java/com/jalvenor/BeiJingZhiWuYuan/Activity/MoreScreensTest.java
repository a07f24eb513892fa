/*
 * Robolectric tests that open screens from the More tab's list and check what each one shows.
 * openRow clicks a list row, takes the intent that the More activity started, and builds that
 * activity with it, so each screen is reached the way a user reaches it. The weather tests run
 * against a local service from AppTestSupport and compare the screen with a reply fetched
 * directly; the failure test stops that service first.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.ServerLetManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The introduction, weather and about-us screens, each opened from its row of the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
	}

	private Activity openRow(int row) throws Exception {
		MoreTabActivity more = Robolectric.buildActivity(MoreTabActivity.class).setup().get();
		((ListView) more.findViewById(R.id.more_command_list)).performItemClick(null, row, 0);
		Intent next = shadowOf(more).getNextStartedActivity();
		// The component class named in the started intent is built as a real activity, with that
		// intent passed in.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The weather arrives from a background task: idle the main looper until it has shown. */
	private static void waitForWeather(Activity a) throws InterruptedException {
		// Polls at most 200 times, 25 ms apart, about 5 s in all, and stops early once the
		// temperature is filled in or a toast, the failure signal, has appeared.
		for (int i = 0; i < 200 && text(a, R.id.wea_wendu).isEmpty() && ShadowToast.getLatestToast() == null; i++) {
			// The sleep gives the background task time to progress; idle() then runs whatever it
			// has posted to the main loop.
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void introductionShowsTheGardensPage() throws Exception {
		Activity intro = openRow(0);
		assertEquals(BeautySpotIntroduceActivity.class, intro.getClass());
		assertEquals("景区概况", text(intro, R.id.activity_title));
		assertEquals("file:///android_asset/introduction.html",
				shadowOf((WebView) intro.findViewById(R.id.topic_info_text)).getLastLoadedUrl());
	}

	@Test
	public void aboutUsShowsTheVersionName() throws Exception {
		// Row 7 opens about us; row 0 opens the introduction and row 3 the weather.
		Activity about = openRow(7);
		assertEquals("关于我们", text(about, R.id.activity_title));
		assertEquals("版本 1.0", text(about, R.id.more_version));
	}

	@Test
	public void weatherShowsTodayAndTheNextDaysFromTheService() throws Exception {
		AppTestSupport.startService();
		// The expected values are read from the service directly, so the test does not depend on
		// the data it happens to serve.
		JSONObject reply = new JSONObject(ServerLetManager.getWeather("北京植物园"));
		Activity weather = openRow(3);
		waitForWeather(weather);

		assertEquals("天气", text(weather, R.id.activity_title));
		assertEquals(reply.getJSONObject("current").getString("temp"), text(weather, R.id.wea_wendu));
		// Day 3 of the reply fills the fields ending in 231 and 232.
		JSONObject third = reply.getJSONArray("days").getJSONObject(3);
		assertEquals(third.getString("weather"), text(weather, R.id.wea_data_232));
		assertEquals(third.getString("day") + " " + third.getString("week"), text(weather, R.id.wea_data_231));
		int[] pictures = {R.id.wea_image1, R.id.wea_image211, R.id.wea_image221, R.id.wea_image231};
		// Each weather picture must have been given a real bitmap.
		for (int id : pictures)
			assertNotNull(((BitmapDrawable) ((ImageView) weather.findViewById(id)).getDrawable()).getBitmap());
		// Success shows no toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void weatherWithoutTheServiceSaysSo() throws Exception {
		AppTestSupport.startService();
		// Starting and then stopping the service leaves nothing to answer, so the fetch fails.
		AppTestSupport.stopService();
		Activity weather = openRow(3);
		waitForWeather(weather);

		assertEquals("天气信息获取失败", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(weather, R.id.wea_wendu));
	}
}
