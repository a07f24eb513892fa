/*
 * Loads the bundled data through VSightDataManager and pins counts and sample values from it.
 * LoadData must link every tour path to the same sight objects held in the sights map, and the
 * readers must return the files' entries. The month filter must keep only topics in season, and
 * readAssetsFileText must read a GBK asset or give null.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VSightDataManagerTest {
	private Context ct;
	private VSightDataManager dm;

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		ct = RuntimeEnvironment.getApplication();
		dm = new VSightDataManager(ct);
	}

	@Test
	public void loadDataFillsEveryPathWithItsSights() {
		assertEquals(1, dm.LoadData());
		assertEquals(8, dm.getSights().size());
		TourEntryInfo[] tours = dm.getTours();
		assertEquals(2, tours.length);
		assertEquals("深度游览", tours[1].name);
		for (TourEntryInfo t : tours) {
			assertEquals(4, t.path_counts);
			for (TourPathInfo p : t.paths) {
				assertEquals(p.sight.length, p.sight_counts);
				for (SightInfo s : p.sight) {
					assertNotNull(p.name, s);
					// assertSame, not assertEquals: a path must hold the very object from the
					// sights map, not an equal one.
					assertSame(dm.getSights().get(s.name), s);
				}
			}
		}
		assertEquals("约2小时", tours[0].paths[1].time);
		assertEquals(116.2081, dm.getSights().get("展览温室").longitude, 1e-9);
	}

	@Test
	public void readersGiveTheFilesEntries() {
		TopicInfo[] topics = dm.getAllTopics();
		assertEquals(6, topics.length);
		assertEquals("4-6", topics[2].period);
		PhotoInfo[] photos = dm.getAllPhotoAlbum();
		assertEquals(6, photos.length);
		assertEquals("photo/p2.jpg", photos[1].getFileName());
		BeaconAction[] actions = dm.getBeaconActions();
		assertEquals(4, actions.length);
		assertEquals("经典游览;0;t", actions[0].parameter);
		assertEquals(600000, actions[3].frequency);
		BeaconFiler[] filers = dm.getBeaconFilers();
		assertEquals(3, filers.length);
		assertEquals("1", filers[1].major);
		// A filter with no minor keeps it as an empty string, not null.
		assertEquals("", filers[1].minor);
	}

	@Test
	public void topicsByCurMonthKeepOnlyThoseInSeason() {
		// Calendar counts months from 0, so +1 gives the 1 to 12 scale of periods like 4-6.
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		List<String> expected = new ArrayList<String>();
		for (TopicInfo t : dm.getAllTopics()) {
			String[] p = t.period.split("-");
			if (Integer.parseInt(p[0]) <= month && month <= Integer.parseInt(p[1]))
				expected.add(t.Name);
		}
		assertFalse(expected.isEmpty());
		// The bundled topics must leave some in season and some out of it whatever the month, or
		// this test fails in that month.
		assertTrue(expected.size() < 6);
		List<String> got = new ArrayList<String>();
		for (TopicInfo t : dm.getAllTopicsByCurMonth())
			got.add(t.Name);
		assertEquals(expected, got);
	}

	@Test
	public void readAssetsFileTextReadsGbkOrGivesNull() {
		String text = VSightDataManager.readAssetsFileText(ct, "sight_info.dat");
		assertTrue(text.contains("\"name\": \"曹雪芹纪念馆\""));
		// The reader drops line breaks, so the text holds no newline.
		assertFalse(text.contains("\n"));
		// A missing asset gives null rather than an exception.
		assertNull(VSightDataManager.readAssetsFileText(ct, "no_such_file.dat"));
	}
}
