/*
 * Drives TrafficActivity's route buttons. With no map app installed, a click only warns. With both
 * apps installed, a click offers a chooser, waits for the next location fix and starts the chosen
 * app with a route from that fix. Each test starts from reset app state with GPS on and an
 * activity already through setup().
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static com.jalvenor.BeiJingZhiWuYuan.Activity.MapTabActivityTest.fix;
import static com.jalvenor.BeiJingZhiWuYuan.Activity.MapTabActivityTest.gps;
import static com.jalvenor.BeiJingZhiWuYuan.Activity.MapTabActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrafficActivityTest {
	private TrafficActivity activity;

	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
		gps(true);
		activity = Robolectric.buildActivity(TrafficActivity.class).setup().get();
	}

	@Test
	public void noMapAppWarns() {
		activity.findViewById(R.id.traffic_gongjiao_command).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("百度地图或高德地图"));
	}

	@Test
	public void chosenMapAppGetsTheRouteFromTheFixToTheGate() {
		// Installing both packages in the shadow package manager gives the activity two map apps
		// to offer, so the click below opens a chooser instead of the warning.
		for (String name : new String[] {"com.baidu.BaiduMap", "com.autonavi.minimap"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		activity.findViewById(R.id.traffic_gongjiao_command).performClick();
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The order asserted here fixes the indexes: 1 picks com.autonavi.minimap and 0 later
		// picks com.baidu.BaiduMap.
		assertArrayEquals(new CharSequence[] {"百度地图", "高德地图"}, choice.getItems());
		choice.clickOnItem(1);
		// Nothing is started before this fix, because the route's origin comes from it; the
		// expected slat 39.99 and slon 116.2 show that fix takes longitude first.
		fix(116.2, 39.99);
		Intent amap = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", amap.getPackage());
		Uri u = amap.getData();
		assertEquals("amapuri://route/plan/", u.getScheme() + "://" + u.getHost() + u.getPath());
		// Joining the values into one string makes a missing parameter show as null in the failure
		// message.
		assertEquals("39.99 116.2 40.002557 116.211802 1 0", u.getQueryParameter("slat") + " " + u.getQueryParameter("slon") + " "
			+ u.getQueryParameter("dlat") + " " + u.getQueryParameter("dlon") + " " + u.getQueryParameter("dev") + " " + u.getQueryParameter("t"));

		activity.findViewById(R.id.traffic_zhijia_command).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		fix(116.2, 39.99);
		Intent baidu = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", baidu.getPackage());
		assertTrue(baidu.getDataString(), baidu.getDataString().startsWith("baidumap://map/direction?origin=latlng:39.99,116.2|name:"));
		assertTrue(baidu.getDataString(), baidu.getDataString().contains("&destination=latlng:40.000049,116.216462|name:"));
		assertTrue(baidu.getDataString(), baidu.getDataString().contains("&coord_type=wgs84&mode=driving"));

		// the first wait's 100 s timeout must not end a later wait
		idle(60000);
		activity.findViewById(R.id.traffic_zhijia_command).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// By now 110 000 ms have passed since the first request, past its 100 s, but only 50 000
		// ms since this one, so the launch must still follow the fix.
		idle(50000);
		fix(116.2, 39.99);
		assertEquals("com.baidu.BaiduMap", shadowOf(activity).getNextStartedActivity().getPackage());
	}
}
