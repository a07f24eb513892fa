/*
 * A read-only holder: the class has no setters, so its four values come only from the reader that
 * fills it.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

/**
 * One recommended app: XStream fills the fields from a <point> element of recommend.xml.
 */
public class RecommandInfo {
	private String name;
	private String info;
	private String photo;
	private String url;

	public String getName() {
		return name;
	}

	public String getInfo() {
		return info;
	}

	public String getPhoto() {
		return photo;
	}

	public String getUrl() {
		return url;
	}
}
