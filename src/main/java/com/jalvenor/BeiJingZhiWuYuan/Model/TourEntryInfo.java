/*
 * A named tour entry and its paths, with path_counts stored separately from the array.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

public class TourEntryInfo {
	public String name;
	public int path_counts;
	public TourPathInfo[] paths;
}
