/*
 * Holds one beacon-triggered action and decides when it may fire again. The beacon is matched by
 * uuid, major and minor. frequency sets the repeat rule. last_pop_time is set by setPoped after
 * the action is shown, and temp_delay_time is set by setCanceled to hold the action back.
 * can_pop_by_this_time reads both timestamps, so callers record pops and cancels through these two
 * methods.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BeaconAction {
	
	/**
	 * Ten minutes in milliseconds; after setCanceled the action stays blocked at least this long.
	 */
	final public long DEFAULT_DELAY_TIME = 10*60*1000;
	
	public String beacon_id = null;
	public String uuid = null;
	public long major = -1;
	public long minor = -1;
	
	public String action = null;
	public String parameter = null;
	/**
	 * 0 means no limit, a value above 60 is a gap in milliseconds, exactly 24 means once per
	 * calendar day, and any other value is a number of hours.
	 */
	public int frequency = 0;
	public long last_pop_time = 0;
	public long temp_delay_time = 0;
	
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	
	public static String getTimeString(long v) {
		return dateFormat.format(v);
	}
	
	public static String getTimeString2(long v) {
		return dateFormat2.format(v);
	}
	
	public boolean can_pop_by_this_time() {
		// no frequency limit: always allowed
		if( frequency == 0 )
			return true;
		long cur_time,hours;
		cur_time = Calendar.getInstance().getTime().getTime();
		System.out.println(">>>>> action info :" 
				+ beacon_id + "," + getTimeString(cur_time)
				+ "," + frequency + "," 
				+ getTimeString(last_pop_time) 
				+ ","+ getTimeString(temp_delay_time)				
				);
		// Elapsed time must strictly exceed frequency, e.g. 90000 needs more than 90 s since the
		// last pop; a temp_delay_time of 0 always passes the delay check.
		if( frequency > 60 ){//毫秒为单位
			long diff = cur_time - last_pop_time;
			if( diff > frequency ) {
				if( cur_time - temp_delay_time > DEFAULT_DELAY_TIME )
					return true;
				else 
					return false;
			}
			return false;
		}
		if( frequency == 24 ){//按天
			//yyyyMMddHHmmssSSS
			String t_cur = getTimeString2(cur_time);
			String t_pin = getTimeString2(last_pop_time);			
			System.out.println(">>>>>>> modle ->"+t_cur.substring(0,8)+","+t_pin.substring(0,8));
			// Compares the yyyyMMdd prefixes in the default time zone, so a pop at 23:59 allows
			// another at 00:00 the next day.
			if( t_cur.substring(0, 8).compareTo(t_pin.substring(0, 8)) > 0 ) {
				if( cur_time - temp_delay_time > DEFAULT_DELAY_TIME )
					return true;
				else 
					return false;				
			}
			return false;
		}		
		// Counts crossed epoch-hour boundaries, not elapsed hours: with frequency 1, a pop at
		// 10:59 allows another at 11:00.
		hours = cur_time/3600000 - last_pop_time/3600000;
		if(  hours  >= frequency ){//按小时
			if( cur_time - temp_delay_time > DEFAULT_DELAY_TIME )
				return true;
			else 
				return false;
		}
		return false;
	}
	
	public void setCanceled() {
		temp_delay_time = Calendar.getInstance().getTime().getTime();
	}
	
	public void setPoped() {
		last_pop_time = Calendar.getInstance().getTime().getTime();		
		temp_delay_time = 0;
	}
	
	/**
	 * Matches only when both uuids are non-empty; uuid compares case-insensitively, major and
	 * minor exactly.
	 */
	public boolean isThisBeacon(String v_uuid,long v_major,long v_minor) {
		if(v_uuid != null && uuid != null ) {
			if( v_uuid.equals("")==false && uuid.equals("")==false &&
				v_uuid.equalsIgnoreCase(uuid) && v_major == major && v_minor == minor)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the separator or parameter is null or empty; the separator is a regex, as
	 * String.split expects.
	 */
	public String[] splitParameters(String v) {
		if( v != null && v.equals("")==false ) {
			if( parameter != null && parameter.equals("") == false ) {
				return parameter.split(v);
			}
		}
		return null;
	}
}
