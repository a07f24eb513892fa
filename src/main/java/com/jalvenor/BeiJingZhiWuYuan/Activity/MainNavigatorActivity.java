/*
 * Builds the main screen as four tabs, added in the order topic, navi, map, more, so their indices
 * are 0 to 3. Each tab is backed by its own activity. Each tab's icon has a normal drawable and a
 * highlighted drawable with a "1" suffix. cur_Indicator_name remembers which icon is highlighted,
 * so that onTabChanged can restore it before highlighting the new tab. The map tab's click is
 * intercepted so that the first visit shows a toast and switches only after a one-second delay.
 * BeaconActionManager's transNavigateParameter inspects the launch intent and any later intent,
 * and when it returns true the navi tab is opened.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconActionManager;
import com.jalvenor.BeiJingZhiWuYuan.R;
import com.umeng.update.UmengUpdateAgent;

public class MainNavigatorActivity extends TabActivity implements
		OnTabChangeListener {

	private TabHost tabHost;
	/**
	 * Id of the tab whose icon is highlighted; it must be set before the tab-change listener runs,
	 * because onTabChanged compares it with equals.
	 */
	private String cur_Indicator_name;
	private ImageView image_more, image_navi, image_map, image_topic;
	private BeaconActionManager m_baManager;
	/**
	 * True until the map tab is first clicked; it gates the toast and the delayed switch.
	 */
	private boolean fist_load_map;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Starts Umeng's update check when the screen is created.
		UmengUpdateAgent.update(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_navigator);
		// Requested start tab index, defaulting to 0 (topic).
		int idx = getIntent().getIntExtra("idx", 0);

		fist_load_map = true;
		// 获取TabHost对象
		tabHost = getTabHost();
		// 获得 LayoutInflater 对象
		LayoutInflater inflater = getLayoutInflater();

		TabSpec tabSpec_topic = tabHost.newTabSpec("topic");

		View view_topic = inflater.inflate(R.layout.view_tab_button,
				null);

		image_topic = (ImageView) view_topic.findViewById(R.id.icon);

		image_topic.setImageResource(R.drawable.topic);

		tabSpec_topic.setIndicator(view_topic);

		Intent intent_topic = new Intent();
		intent_topic.setClass(this, TopicTabActivity.class);

		tabSpec_topic.setContent(intent_topic);

		tabHost.addTab(tabSpec_topic);

		// 获取导览选项卡对应的TabSpec对象
		TabSpec tabSpec_navi = tabHost.newTabSpec("navi");
		// 加载选项卡显示图标
		View view_navi = inflater.inflate(R.layout.view_tab_button,
				null);

		image_navi = (ImageView) view_navi.findViewById(R.id.icon);

		image_navi.setImageResource(R.drawable.gai);
		tabSpec_navi.setIndicator(view_navi);
		// 调用Intent
		Intent intent_navi = new Intent();
		// 指定选项卡对应的Activity
		intent_navi.setClass(this, NaviTabActivity.class);
		// 设置tabSpec中的内容为intent
		tabSpec_navi.setContent(intent_navi);
		// 添加到标签集合中
		tabHost.addTab(tabSpec_navi);


		TabSpec tabSpec_map = tabHost.newTabSpec("map");
		// 加载选项卡显示图标
		View view_map = inflater.inflate(R.layout.view_tab_button,
				null);

		image_map = (ImageView) view_map.findViewById(R.id.icon);

		image_map.setImageResource(R.drawable.map);
		tabSpec_map.setIndicator(view_map);
		// 调用Intent
		Intent intent_map = new Intent();
		// 指定选项卡对应的Activity
		intent_map.setClass(this, MapTabActivity.class);
		// 设置tabSpec中的内容为intent
		tabSpec_map.setContent(intent_map);
		// 添加到标签集合中
		tabHost.addTab(tabSpec_map);

		TabSpec tabSpec_more = tabHost.newTabSpec("more");
		// 加载选项卡显示图标
		View view_more = inflater.inflate(R.layout.view_tab_button,
				null);

		image_more = (ImageView) view_more.findViewById(R.id.icon);

		image_more.setImageResource(R.drawable.more);
		tabSpec_more.setIndicator(view_more);
		// 调用Intent
		Intent intent_more = new Intent();
		// 指定选项卡对应的Activity
		intent_more.setClass(this, MoreTabActivity.class);
		// 设置tabSpec中的内容为intent
		tabSpec_more.setContent(intent_more);
		// 添加到标签集合中
		tabHost.addTab(tabSpec_more);

        TabWidget tabWidget = tabHost.getTabWidget();
        // Child 2 is the map indicator, since map was the third tab added. Replacing its click
        // listener means taps on it switch tabs only through the code below.
        View view = tabWidget.getChildAt(2);
        view.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (fist_load_map) {
					System.gc();  
					Toast.makeText(MainNavigatorActivity.this, "开始加载景区地图,请稍候...！", Toast.LENGTH_SHORT).show();
					fist_load_map = false;
					
					// The Handler is created on the UI thread, so handleMessage also runs there.
					// Message 1, posted with a 1000 ms delay, switches to tab 2 after the toast
					// has appeared.
					Handler  myHandler =  new Handler(){
			  			 @Override
			  			 public void handleMessage(Message msg)
			  			 {
			  			  super.handleMessage(msg);
			  			  
			  			  if (msg.what == 1) {
			  				tabHost.setCurrentTab(2);
			  				
			  			 } 
			  			 }
			  			 };
			  			
			  			 
			  			 myHandler.sendEmptyMessageDelayed(1, 1000);
		        
				} else{
					 tabHost.setCurrentTab(2);
				}
			}
        	
        });

		// 默认初始化显示景区项
		m_baManager = new BeaconActionManager(this);
		m_baManager.getManagerInstance().askBloothIsOpen(this);
		// When the intent carries navigation parameters, the navi tab (index 1) opens with its
		// highlighted icon. Otherwise the idx tab opens and cur_Indicator_name is set to "topic".
		if (m_baManager.getManagerInstance().transNavigateParameter(getIntent())) {
			idx = 0;
		}

		if (m_baManager.getManagerInstance().transNavigateParameter(getIntent())) {
			System.out.println(">>>>>> MainNavigatorActivity event 2");
			tabHost.setCurrentTab(1);
			image_navi.setImageResource(R.drawable.gai1);
			cur_Indicator_name = "navi";
		} else {
			tabHost.setCurrentTab(idx);
			image_topic.setImageResource(R.drawable.topic1);
			cur_Indicator_name = "topic";
		}

		
		// Registered only after the initial setCurrentTab, so that switch does not call
		// onTabChanged; icons are set by hand above instead.
		tabHost.setOnTabChangedListener(this);
 
	}

	@Override  
	public void onResume(){
		super.onResume();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println(">>>>>> MainNavigatorActivity onNewIntent event");
		
		// The listener is active by now, so onTabChanged updates the icons when this switches to
		// navi.
		if (m_baManager.getManagerInstance().transNavigateParameter(intent)) {
			System.out.println(">>>>>> MainNavigatorActivity onNewIntent event 2");
			tabHost.setCurrentTab(1);
		} 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onTabChanged(String tabId) {
		// First restores the normal icon of the tab that was highlighted, then highlights the new
		// tab and records it. For example, going from topic to map sets the topic icon back to its
		// normal drawable, sets map1, and stores "map". An unknown tabId leaves no icon
		// highlighted and cur_Indicator_name unchanged.
		if (cur_Indicator_name.equals("navi")) {
			image_navi.setImageResource(R.drawable.gai);
		}
		if (cur_Indicator_name.equals("more")) {
			image_more.setImageResource(R.drawable.more);
		}
		if (cur_Indicator_name.equals("topic")) {
			image_topic.setImageResource(R.drawable.topic);
		}

		if (cur_Indicator_name.equals("map")) {
			image_map.setImageResource(R.drawable.map);
		}
	
		
		
		if (tabId.equals("navi")) {
			image_navi.setImageResource(R.drawable.gai1);
			cur_Indicator_name = "navi";
		}
		if (tabId.equals("more")) {
			image_more.setImageResource(R.drawable.more1);
			cur_Indicator_name = "more";
		}

		if (tabId.equals("topic")) {
			image_topic.setImageResource(R.drawable.topic1);
			cur_Indicator_name = "topic";
		}
		if (tabId.equals("map")) {
			image_map.setImageResource(R.drawable.map1);
			cur_Indicator_name = "map";
		}
	}


}
