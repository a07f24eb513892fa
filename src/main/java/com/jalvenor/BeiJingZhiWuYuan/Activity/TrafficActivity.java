/*
 * Offers two fixed destinations. Tapping one checks network and GPS through MapNavigaterUtil, asks
 * the user to pick an installed map app, waits for one GPS fix, and hands the start and target
 * points to that app. m_is_gps_work marks a pending fix: further taps are ignored while it is
 * true, and it is cleared by the first fix, by the timeout message 101, or by onPause. The
 * LocationManager and its listener are created on first use and reused after that.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.R;
import com.jalvenor.map.GeoPoint;
import com.jalvenor.map.MapNavigaterUtil;

public class TrafficActivity extends Activity implements OnClickListener {
	private MapNavigaterUtil navigater;
	/**
	 * Map app names from getSupportedMapPackages. They are shown as dialog items, so a tapped
	 * index maps straight back into this array.
	 */
	private String[] navigate_types;
	private String m_navigate_type;
	private LinearLayout m_gps_indication;
	private LocationManager lm = null;
	private LocationListener locListener = null;
	private Handler m_handler;
	/**
	 * True from the GPS request until a fix, timeout or pause.
	 */
	private boolean m_is_gps_work;
	
	/**
	 * Set by onClick before navigation starts, and read later by the location listener as the
	 * route end.
	 */
	private GeoPoint target;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_traffic);
		
		m_gps_indication = (LinearLayout)findViewById(R.id.locate_indication);
		this.m_is_gps_work = false;
		// Created in onCreate on the main thread, so the timeout runs on the UI thread and may
		// touch views.
		this.m_handler = new Handler() {
	    	@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 101: no GPS fix arrived in time
		    	if (msg.what == 101) {
		    		// The timeout may arrive after a fix or after onPause; the flag check makes it
		    		// a no-op then. A new request removes it before it sends its own.
		    		if (m_is_gps_work) {
		    			if (lm != null) {
		    				lm.removeUpdates(locListener);
		    			}
		    			m_gps_indication.setVisibility(View.GONE);
		    			m_is_gps_work = false;
		    			Toast.makeText(TrafficActivity.this, "不能获取GPS信号,导航失败！", Toast.LENGTH_SHORT).show();
		    		}
		        }
			}
	    };
		
		TextView title = (TextView)findViewById(R.id.activity_title);
		title.setText("交通");
		
		ImageView left_button = (ImageView)findViewById(R.id.activity_topleft_button);
		left_button.setImageResource(R.drawable.back);
		left_button.setVisibility(View.VISIBLE);
		left_button.setOnClickListener(this);
		
		ImageView dong_traffic = (ImageView)findViewById(R.id.traffic_zhijia_command);
		dong_traffic.setOnClickListener(this);
		
		ImageView bei_traffic = (ImageView)findViewById(R.id.traffic_gongjiao_command);
		bei_traffic.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.traffic_gongjiao_command:
				// target is stored in the field because the GPS callback that finishes navigation
				// reads it there.
				target = new GeoPoint(116211802, 40002557);
				Navigate(target);
				break;
			case R.id.traffic_zhijia_command:
				target = new GeoPoint(116216462,40000049);
				Navigate(target);
				break;
				
			case R.id.activity_topleft_button:
				//activity返回
				finish();
				break;
			default:
				break;
		}		
	}
	/**
	 * Checks network, then GPS, then installed map apps. The first check that fails shows its
	 * prompt and stops. The whole step is skipped while a fix is pending.
	 */
	private void Navigate(GeoPoint end) {
		if (!m_is_gps_work) {
			if (navigater == null) {
				navigater = new MapNavigaterUtil(this);
			}
			if (!navigater.isNetWorkAvailble()) {
				navigater.CallSetNetWorkPromptDialog();
			}
			else if (!navigater.isGpsAvailable()) {
				navigater.CallSetGpsPromptDialog();
			}
			else {
				navigate_types = navigater.getSupportedMapPackages();
				// With no supported map app, a warning is shown and no GPS request is made.
				if (navigate_types == null || navigate_types.length < 1) {
					Builder builder = new Builder(this);
					// Not cancelable, so the dialog closes only through its buttons.
					builder.setCancelable(false);
					builder.setTitle("警告信息");
					builder.setNegativeButton("返         回", new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.setMessage("你的手机尚未安装百度地图或高德地图软件,无法进行导航!!!\n请先安装上述地图软件!");
					AlertDialog selectDialog = builder.create();
					selectDialog.show();
				}
				else {
					Builder builder = new Builder(this);
					builder.setCancelable(false);
					builder.setTitle("请选择导航地图类型");
					builder.setNegativeButton("放     弃", new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							m_navigate_type = null;
						}
					});
					builder.setItems(navigate_types, new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_navigate_type = navigate_types[which];
							dialog.cancel();
							System.out.println(">>>>>>你选择了->" + m_navigate_type);
							// Starts the GPS wait only after an app has been chosen, so
							// m_navigate_type is set when the fix arrives.
							Navigate();
						}
					});
					AlertDialog selectDialog = builder.create();
					selectDialog.show();
				}
			}
		}
	}
	/**
	 * Registers for GPS updates at most every 1000 ms or 0.1 m, shows the locating indicator, and
	 * arms the timeout.
	 */
	private void Navigate() {
		if (lm == null) {
			lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}
		if (locListener == null) {
			locListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					m_is_gps_work = false;
					m_gps_indication.setVisibility(View.GONE);
					// Degrees become integer microdegrees: longitude 116.5 gives 116500000. The
					// cast truncates any fraction.
					GeoPoint start = new GeoPoint((int)(location.getLongitude()*1E6), (int)(location.getLatitude()*1E6));
					// One fix is enough; removing updates stops further callbacks so navigation
					// starts only once.
					lm.removeUpdates(locListener);
					navigater.CallNavigateMap(m_navigate_type, start, target);
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					
				}

				@Override
				public void onProviderEnabled(String provider) {
					
				}

				@Override
				public void onProviderDisabled(String provider) {
					
				}
			};
		}
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.1f, locListener);
		m_gps_indication.setVisibility(View.VISIBLE);
		// Drops any timeout left from an earlier request, so only one is ever pending.
		m_handler.removeMessages(101);
		// 100 * 1000 ms gives a 100-second wait for the first fix.
		m_handler.sendEmptyMessageDelayed(101, 100 * 1000);
		m_is_gps_work = true;
	}	
	private void testNavigate() {
		m_gps_indication.setVisibility(View.VISIBLE);
		this.m_is_gps_work = true;
		this.m_is_gps_work = false;
		this.m_gps_indication.setVisibility(View.GONE);
		GeoPoint p = new GeoPoint(125328159, 43846245);
		navigater.CallNavigateMap(m_navigate_type, p, target);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Leaving the screen abandons any pending fix; the user must tap a destination again after
	 * returning.
	 */
	@Override
	public void onPause() {
		super.onPause();
		m_is_gps_work = false;		
		if (lm != null) {
			lm.removeUpdates(locListener);
		}
		m_gps_indication.setVisibility(View.GONE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
