/*
 * A scan filter; major and minor are optional numeric strings.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

public class BeaconFiler {
	public String uuid = null;
	public String major = null;
	public String minor = null;
}
