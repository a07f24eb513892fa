/*
 * Checks that the recommendation grid lists its two items by name in order. It also checks that
 * tapping item 1 starts an ACTION_VIEW intent whose data is that item's web address.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommandActivityTest {
	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
	}

	@Test
	public void gridShowsItemsAndTapOpensUrl() {
		RecommandActivity a = Robolectric.buildActivity(RecommandActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.recommand_grid);
		String[] names = {"园林识花", "公园导览"};
		assertEquals(names.length, grid.getAdapter().getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) grid.getAdapter().getView(i, null, grid)
					.findViewById(R.id.recom_list_name)).getText().toString());
		// The view passed is null, so the click handler is exercised with only the position, here
		// 1.
		grid.performItemClick(null, 1, 0);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://www.example.com/apps/parks", it.getDataString());
	}
}
