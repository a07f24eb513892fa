/*
 * Holds nine string values, each with a plain getter and setter. Nothing is parsed, checked or
 * derived, so a getter returns exactly what was set, or null if that setter was never called. By
 * their names, the values fall into daily fields (day, temperature, weather, wind, images, week)
 * and current-condition fields (temperature, humidity, advice).
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

public class Weather {

	private String sDay;
	private String sTemp;
	private String sWeather;
	private String sWind;
	private String sImgs;
	private String sWeek;
	
	private String sCurTemp;
	private String sCurHumidity;
	private String sCurAdvice;
	
	public String getsDay() {
		return sDay;
	}
	public void setsDay(String sDay) {
		this.sDay = sDay;
	}
	public String getsTemp() {
		return sTemp;
	}
	public void setsTemp(String sTemp) {
		this.sTemp = sTemp;
	}
	public String getsWeather() {
		return sWeather;
	}
	public void setsWeather(String sWeather) {
		this.sWeather = sWeather;
	}
	public String getsWind() {
		return sWind;
	}
	public void setsWind(String sWind) {
		this.sWind = sWind;
	}
	public String getsImgs() {
		return sImgs;
	}
	public void setsImgs(String sImgs) {
		this.sImgs = sImgs;
	}
	public String getsWeek() {
		return sWeek;
	}
	public void setsWeek(String sWeek) {
		this.sWeek = sWeek;
	}
	public String getsCurTemp() {
		return sCurTemp;
	}
	public void setsCurTemp(String sCurTemp) {
		this.sCurTemp = sCurTemp;
	}
	public String getsCurHumidity() {
		return sCurHumidity;
	}
	public void setsCurHumidity(String sCurHumidity) {
		this.sCurHumidity = sCurHumidity;
	}
	public String getsCurAdvice() {
		return sCurAdvice;
	}
	public void setsCurAdvice(String sCurAdvice) {
		this.sCurAdvice = sCurAdvice;
	}
	

}
