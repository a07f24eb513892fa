/*
 * One tour route: its names, time text, and the sights it visits, with a separate count.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

public class TourPathInfo {
	public String name;
	public String time;
	public String all_name;
	public int sight_counts;
	public SightInfo[] sight;
}
