/*
 * Checks network and GPS state, offers dialogs that open the matching system settings, and hands a
 * driving route to an installed map app through its URI scheme. The names array and the packages
 * array are read by the same index, so getSupportedMapPackages returns shown names and
 * CallNavigateMap turns a name back into its package by that index. A caller can check the network
 * and GPS first, prompt when one is missing, and then pass only a name taken from
 * getSupportedMapPackages.
 */
package com.jalvenor.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Hands a route to an installed map app (Baidu Map or Amap) and checks what it needs first. */
public class MapNavigaterUtil {
	/** The map apps it can drive: shown names and their packages. */
	private static final String[] NAMES = {"百度地图", "高德地图"};
	/**
	 * Must keep the same length and order as NAMES, since index i of one belongs to index i of the
	 * other.
	 */
	private static final String[] PACKAGES = {"com.baidu.BaiduMap", "com.autonavi.minimap"};
	/**
	 * Labels written into both route URIs as the start and end names.
	 */
	private static final String START_NAME = "我的位置", END_NAME = "北京植物园";
	/**
	 * Used for the system services, the package manager, the dialogs and every startActivity call.
	 */
	private Context context;

	public MapNavigaterUtil(Context context) {
		this.context = context;
	}

	public boolean isNetWorkAvailble() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, and an active one that is not yet connected also counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	public boolean isGpsAvailable() {
		return MapUtilityTools.isGpsLocationOpen(context);
	}

	public void CallSetNetWorkPromptDialog() {
		showSettingsPrompt("没有可用的网络", "导航需要网络连接,是否对网络进行设置?", Settings.ACTION_WIRELESS_SETTINGS);
	}

	public void CallSetGpsPromptDialog() {
		showSettingsPrompt("没有可用的定位服务", "导航需要GPS定位,是否打开GPS?", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}

	/**
	 * The positive button starts the settings screen named by action, and the negative one only
	 * closes the dialog. show() returns at once, so the caller learns nothing of the choice.
	 */
	private void showSettingsPrompt(String title, String message, final String action) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
			.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(action));
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
	}

	/** The names of the installed map apps, for CallNavigateMap; empty when there is none. */
	public String[] getSupportedMapPackages() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < PACKAGES.length; i++) {
			try {
				// A missing package throws NameNotFoundException, and the empty catch simply
				// leaves that app out of the list.
				context.getPackageManager().getPackageInfo(PACKAGES[i], 0);
				names.add(NAMES[i]);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Starts the named map app with a driving route from start to end, both GPS (WGS-84) points,
	 * through the app's URI scheme. A name it does not know starts nothing.
	 */
	public void CallNavigateMap(String name, GeoPoint start, GeoPoint end) {
		// An unknown or null name gives -1, which falls to the last else and starts nothing.
		int app = Arrays.asList(NAMES).indexOf(name);
		String uri;
		// Each coordinate is divided by 1e6 before it goes into the query, so a lat of 39997500 is
		// written as 39.9975. The names go through Uri.encode so that the non-ASCII text survives
		// in the query.
		if (app == 0)
			uri = "baidumap://map/direction?origin=latlng:" + start.lat / 1e6 + "," + start.lon / 1e6 + "|name:" + Uri.encode(START_NAME)
				+ "&destination=latlng:" + end.lat / 1e6 + "," + end.lon / 1e6 + "|name:" + Uri.encode(END_NAME)
				+ "&coord_type=wgs84&mode=driving&src=andr.jalvenor.BeiJingZhiWuYuan";
		else if (app == 1)  // dev=1: the points are WGS-84, Amap converts them; t=0: driving
			uri = "amapuri://route/plan/?sourceApplication=BeiJingZhiWuYuan&slat=" + start.lat / 1e6 + "&slon=" + start.lon / 1e6
				+ "&sname=" + Uri.encode(START_NAME) + "&dlat=" + end.lat / 1e6 + "&dlon=" + end.lon / 1e6
				+ "&dname=" + Uri.encode(END_NAME) + "&dev=1&t=0";
		else
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// setPackage sends the view intent only to the chosen app. If that app is not installed,
		// startActivity throws ActivityNotFoundException.
		intent.setPackage(PACKAGES[app]);
		context.startActivity(intent);
	}
}
