/*
 * A scenic spot's name, coordinates, audio, logo and introduction text.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

public class SightInfo {
	public String name;
	public double latitude;
	public double longitude;
	public String voicefile;
	public String logoimagefile;
	public String introduce;
}
