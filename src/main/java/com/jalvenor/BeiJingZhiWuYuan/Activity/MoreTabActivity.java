/*
 * Builds the "more" tab, a nine-row menu whose rows pair an icon with a bilingual label, and opens
 * a different screen for each tapped row. initCommandList fills command_list, CommandAdapter draws
 * the rows from it, and the click listener passes the row position to runCommand. The row order in
 * command_list must therefore match the switch cases in runCommand. The album entry opens after a
 * short delay and is guarded by a flag so repeated taps don't stack launches. Back must be pressed
 * twice within two seconds to go home through BeaconActionManager.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconActionManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

public class MoreTabActivity extends Activity {
	private LayoutInflater inflater;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
	 * the first press always fall outside the two-second window.
	 */
	private long exitTime = 0;
	/**
	 * True while a delayed album launch is pending; further album taps are ignored until the
	 * handler has started the album activity.
	 */
	private boolean load_photo_album;
	/**
	 * Each row is {icon drawable id as a decimal string, label}; CommandAdapter turns column 0
	 * back into a resource id with Integer.parseInt.
	 */
	private String command_list[][];
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_more_table);

		inflater = getLayoutInflater();
		// 设置标题
		TextView tv = (TextView) findViewById(R.id.activity_title);
		tv.setText("更多");
		
		load_photo_album = false;
        // Must run before the adapter is attached, because CommandAdapter.getCount reads
        // command_list.length.
        initCommandList();
        ListView command_list_view = (ListView)findViewById(R.id.more_command_list);
        command_list_view.setAdapter(new CommandAdapter());
        
        command_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The list position is the row index in command_list, which runCommand maps to a
				// case.
				runCommand(position);				
			}
        });
    }
    
    private void initCommandList()
    {
    	// The nine rows set the item count; a new row also needs a matching case in runCommand or
    	// tapping it does nothing.
    	command_list = new String[9][2];
    	//介绍
    	command_list[0][0] = String.valueOf(R.drawable.gaikuang);
    	command_list[0][1] = "景区概况 INTRODUCTION";
    	//交通
    	command_list[1][0] = String.valueOf(R.drawable.jiaotong);
    	command_list[1][1] = "交通 TRAFFIC";
    	//相册
    	command_list[2][0] = String.valueOf(R.drawable.zhaopian);
    	command_list[2][1] = "相册 PHOTOS";
    	//天气
    	command_list[3][0] = String.valueOf(R.drawable.tianqi); 
    	command_list[3][1] = "天气 WEATHER";
    	//门票
    	command_list[4][0] = String.valueOf(R.drawable.piao);
    	command_list[4][1] = "门票 TICKETS";
    	//设置
    	command_list[5][0] = String.valueOf(R.drawable.shezhi);
    	command_list[5][1] = "设置 SETTINGS";
    	//游客须知
    	command_list[6][0] = String.valueOf(R.drawable.notices);
    	command_list[6][1] = "游客须知 NOTICE";
    	//关于我们
    	command_list[7][0] = String.valueOf(R.drawable.guanyuwomen);
    	command_list[7][1] = "关于我们 ABOUT US";
    	//应用推荐
    	command_list[8][0] = String.valueOf(R.drawable.more_recommand);
    	command_list[8][1] = "应用推荐 RECOMMAND";
    }
    
    private void runCommand(int idx)
    {
    	// An index outside 0..8 matches no case and is ignored.
    	switch(idx)
    	{
    	case 0://景区介绍
    		{
    			Intent intent = new Intent(this,BeautySpotIntroduceActivity.class);
				startActivity(intent);
    		}
    		break;
    	case 1://交通
    		{
    			Intent intent = new Intent(this,TrafficActivity.class);
              	startActivity(intent);
    		}
    		break;
    	case 2://相册
    		{
				// Taps made while a launch is pending are dropped, so two quick taps within 500 ms
				// open only one album.
				if(!load_photo_album)
				{
					Toast.makeText(this, "开始加载相册,请稍候...！", Toast.LENGTH_SHORT).show();
					load_photo_album = true;
					//延时打开相册
					Handler msgHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if(msg.what == 1)
							{
								System.gc();
								Intent photoalbum_activity = new Intent(MoreTabActivity.this,PhotoAlbumActivity.class);
								startActivity(photoalbum_activity);
								// The guard is cleared only after the launch, so the album can be
								// opened again later.
								load_photo_album = false;
							}
						}
					};
					// Posting message 1 with a 500 ms delay lets the toast appear before the album
					// activity starts.
					msgHandler.sendEmptyMessageDelayed(1, 500);
				}
    		}
    		break;
    	case 3://天气
    		{
    			Intent intent = new Intent(this,WeatherActivity.class);
            	startActivity(intent);
    		}
    		break;
    	case 4://门票
    		{
    			// Tickets and visitor notices share TopicInfoActivity and differ only in the
    			// "name" and "info" extras, the latter an html file name.
    			Intent intent = new Intent(this,TopicInfoActivity.class);
              	Bundle bundle = new Bundle();
    			bundle.putString("name", "门票");
    			bundle.putString("info", "beautySpotTecketInfo.html");
    			intent.putExtras(bundle);
    			startActivity(intent);
    		}
    		break;
    	case 5://设置
    		{
    			Intent intent = new Intent(this,SettingsActivity.class);
              	startActivity(intent);
    		}
    		break;
    	case 6://游客须知
    		{
    			Intent intent = new Intent(this,TopicInfoActivity.class);
              	Bundle bundle = new Bundle();
    			bundle.putString("name", "游客须知");
    			bundle.putString("info", "TourNotice.html");
    			intent.putExtras(bundle);
    			startActivity(intent);
    		}
    		break;
    	case 7://关于我们
    		{
    			Intent intent = new Intent(this,AboutUsActivity.class);
              	startActivity(intent);
    		}
    		break;
    	case 8://应用推荐
    		{
    			Intent intent = new Intent(this,RecommandActivity.class);
              	startActivity(intent);
    		}
    		break;
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		
		// Only the down event of the back key is handled here; every other key goes to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			// Example: with exitTime 0, a press at 10000 ms gives 10000 > 2000, so the toast shows
			// and exitTime becomes 10000. A press at 11500 gives 1500, so backToHome runs. A press
			// at 12500 gives 2500, so the toast shows again.
			if ((System.currentTimeMillis() - exitTime) > 2000) 
			{
				Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}
			else 
			{
				BeaconActionManager.backToHome(this);
			}
			// Back is consumed in both branches, so the default finish never runs from this
			// screen.
			return true;
		}
		else 
		{
			return super.onKeyDown(keyCode, event);
		}
	}
    
    @Override
	public void onResume()
	{
		super.onResume();
		System.gc();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		System.gc();
	}

	/**
	 * Adapter that draws one row per entry of command_list, with the label from column 1 and the
	 * icon from column 0.
	 */
	class CommandAdapter extends BaseAdapter
    {
    	@Override
		public int getCount() 
		{
			return command_list.length;
		}	
		
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;
			TextView tv;
			ImageView iv;
			// A recycled row view is reused when one is given; its text and icon are rewritten
			// below, so it always shows the current position.
			if(convertView==null)
			{
				v=inflater.inflate(R.layout.more_command_list_item, null);
			}
			else
			{
				v=convertView;
			}
			//设置命令名称
			tv = (TextView)v.findViewById(R.id.comand_name);
			tv.setText(command_list[position][1]);
			//设置命令图标
			iv = (ImageView)v.findViewById(R.id.comand_logo);
			iv.setImageResource(Integer.parseInt(command_list[position][0]));
			return v;
    	}
    }
}
