/*
 * Tests the topic tab, which lists every topic from VSightDataManager.getAllTopics with name,
 * English name and short text per row. Tapping a row swaps the list for that topic's page,
 * retitles the screen, and shows the back and locate buttons. Back restores the list and the tab
 * title and hides the locate button. Locate starts the map with Type 1, the topic's coordinates
 * and its name.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.Model.TopicInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicTabActivityTest {
	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listThenTopicPageBackAndLocate() {
		TopicInfo[] topics = new VSightDataManager(RuntimeEnvironment.getApplication()).getAllTopics();
		TopicTabActivity a = Robolectric.buildActivity(TopicTabActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.topic_list);
		// TopicTabActivity lists every topic of topic_info.dat (it calls getAllTopics)
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < topics.length; i++) {
			// Rows are compared by index with the topics array, so the list must keep the data's
			// order.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(topics[i].Name, text(row, R.id.topic_name));
			assertEquals(topics[i].E_name, text(row, R.id.topic_e_name));
			assertEquals(topics[i].bref_info, text(row, R.id.topic_bref));
		}

		View back = a.findViewById(R.id.activity_topleft_button), locate = a.findViewById(R.id.activity_topright_button);
		// The view passed is null, so the listener works from position 2 alone.
		list.performItemClick(null, 2, 0);
		// The title is found through the window's decor view rather than the activity.
		assertEquals("牡丹", text(a.getWindow().getDecorView(), R.id.activity_title));
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.VISIBLE, locate.getVisibility());
		assertEquals("file:///android_asset/topic/mudan.html",
				shadowOf((WebView) a.findViewById(R.id.topic_info_text)).getLastLoadedUrl());

		back.performClick();
		assertEquals("植物发现", text(a.getWindow().getDecorView(), R.id.activity_title));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.topic_info_text_layout).getVisibility());
		assertEquals(View.GONE, locate.getVisibility());

		// A second topic is opened after going back, so the locate button must reflect the newly
		// opened topic rather than the earlier one.
		list.performItemClick(null, 4, 0);
		locate.performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertNotNull(map);
		assertEquals(positionOfMapAcitivty.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getIntExtra("Type", 0));
		// The 1e-9 tolerance means the coordinates must match the data exactly.
		assertEquals(116.195, map.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals(40.0088, map.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals("红叶", map.getStringExtra("name"));
	}
}
