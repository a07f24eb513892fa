/*
 * A themed topic with its location, names, period, summary, and the files for its logo and full
 * description.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

public class TopicInfo {
	public double latitude;		//纬度
	public double longitude;	//经度
	public String Name;			//名字
	public String E_name;		//英文名字
	public String period;		//月份
	public String bref_info;	//简要
	public String logoFileName;	//logo
	public String infoFileName;	//详细介绍
}
