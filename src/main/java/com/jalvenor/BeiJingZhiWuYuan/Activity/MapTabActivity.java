/*
 * Shows a scrollable guide map drawn from an image whose corners carry geographic points, places a
 * marker for every loaded sight, and opens a popup with a details link and voice playback when a
 * marker is tapped. The map manager calls back through onTapOn, onTapDirectionChanged, onTapOff
 * and onNaviMapState, and the first three forward to the inner popup manager. The top-right button
 * starts a one-shot GPS fix guarded by a 15-second timeout on m_handler; m_is_gps_work is the flag
 * that both the fix and the timeout check. A second handler runs a background GPS poll that
 * onResume starts and onPause cancels. Voice files play from local storage only once the resource
 * pack has been downloaded through TempFileManager.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconActionManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.SightInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.TempFileManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;
import com.jalvenor.map.GeoPoint;
import com.jalvenor.map.ImageNavigateMapManager;
import com.jalvenor.map.MapUtilityTools;
import com.jalvenor.map.OverlayItem;
import com.jalvenor.map.onTapOverlayListener;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/*导游图浏览Activity*/

public class MapTabActivity extends Activity implements onTapOverlayListener,View.OnClickListener{
	//picture navigate map overlay pop window manager
	//可以弹出窗口管理
	public class NaviPopWindowManager
	{
		/**
		 * The activity, used as the Context for the details Intent and for the download prompt
		 * dialog.
		 */
		private MapTabActivity context;
		private View popView;     //视图
		private TextView nameView;
		private ImageView imageView;
		private Button syBtn;
		/**
		 * Tracks whether the shared MediaPlayer is playing and drives the play/pause toggle on
		 * syBtn; the completion listener, closeWindow and the pause branch reset it.
		 */
		private boolean isPlaying;  //正在播放
		private MediaPlayer mediaPlayer;
		/**
		 * The sight shown in the popup, or null when the popup is closed; closeWindow does nothing
		 * while it is null, so it also serves as the open flag.
		 */
		private SightInfo cur_sport;   //当前景点
		
		public NaviPopWindowManager(MapTabActivity context)
		{
			this.context=context;
			// Inflated without a parent; the map manager receives the view through getPopView and
			// places it.
			this.popView=context.getLayoutInflater().inflate(R.layout.view_pop_tips, null);
			initPopWinddow();
		}
		//初始化导航窗
		private void initPopWinddow() 
		{
			// Starts hidden; only openWindow makes it visible, after a sight has been set.
			popView.setVisibility(View.INVISIBLE);
			isPlaying=false;
			// One player is reused for every sight: playMusic resets it before each new source,
			// and Release frees it when the activity is destroyed.
			mediaPlayer=new MediaPlayer();
			nameView=(TextView)popView.findViewById(R.id.sight_tv);
			imageView=(ImageView)popView.findViewById(R.id.sight_info);
			cur_sport=null;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						if (cur_sport!=null)
						{
							// Opens the details screen with the sight's name, voice file, logo
							// image and introduce text passed as Bundle strings; a tap while no
							// sight is set does nothing.
							Intent intent = new Intent(context, SightInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("name", cur_sport.name);
							bundle.putString("voice", cur_sport.voicefile);
							bundle.putString("image", cur_sport.logoimagefile);
							bundle.putString("info", cur_sport.introduce);
							intent.putExtras(bundle);
							startActivity(intent);
						}					
				}
			});
			syBtn=(Button)popView.findViewById(R.id.sight_sy);
			syBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts only when the open sight has a non-empty voice file name, which matches
					// openWindow hiding the button in every other case.
					if (cur_sport!=null
						&& cur_sport.voicefile!=null
						&&!cur_sport.voicefile.equals(""))
						{
							// When idle, plays the local file if the resource pack is present and
							// otherwise offers the download; when playing, pauses and restores the
							// start icon.
							if (!isPlaying)
							{
								//check is storaged
								if (m_voice_load_manager.isStorageFileSystemCreated())
								{
									boolean is_voices_downloaded=m_voice_load_manager.checkVoiceIsDownloaded();
									if (is_voices_downloaded)
									{
										// Voice files are looked up by name directly under
										// LOCAL_DATA_PATH; a missing file or a directory makes the
										// tap silently do nothing.
										String file_name=TempFileManager.LOCAL_DATA_PATH+"/"+cur_sport.voicefile;
										File voiceFile=new File(file_name);  
										if(voiceFile.exists() && voiceFile.isFile()){  //本地语音文件是否存在
											// isPlaying takes playMusic's result, so a failed
											// prepare leaves the button showing the start icon.
											isPlaying=playMusic(voiceFile.getPath());  //播放语音
											if (isPlaying) syBtn.setBackgroundResource(R.drawable.sy_end);
										}
									}else
									{
										// A non-null download_job means a download was already
										// started from this prompt, so the dialog is not shown
										// again; the top-left button and onDestroy stop and clear
										// the job.
										if (download_job==null)
										{
											//提示下载
											AlertDialog.Builder builder = new AlertDialog.Builder(context);
											builder.setCancelable(false);
											builder.setTitle("提醒");
											builder.setPositiveButton("立即下载", new android.content.DialogInterface.OnClickListener() {		
												@Override
												public void onClick(DialogInterface dialog, int which) {
													//开始下载
													download_job=m_voice_load_manager.startDownloadJob(download_progressBar, m_download_area);
													dialog.dismiss();
												}
											});
											builder.setNegativeButton("以后再说", new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											builder.setMessage("收听语音导游讲解,需要下载25.7M资源包!");
											AlertDialog infoDialog = builder.create();
											infoDialog.show();
										}																					
									}
								}								
							}else
							{
								// Pausing keeps the player's position, but the next play calls
								// reset first, so playback starts again from the beginning.
								isPlaying=false;
								mediaPlayer.pause(); //暂停
								syBtn.setBackgroundResource(R.drawable.sy_begain);
							}
						}
				}
			});
		}
		
		/**
		 * Resets the player, loads the file, prepares it synchronously and starts it; returns true
		 * on success, or false after printing the stack trace if any step throws.
		 */
		private boolean playMusic(String path) 
		{
			try 
			{
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
				// Attached after start; when the track ends it clears isPlaying and puts the start
				// icon back.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{
					@Override
					public void onCompletion(MediaPlayer mp) 
					{
						isPlaying=false;
						syBtn.setBackgroundResource(R.drawable.sy_begain);						
					}
				});
				return true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}
        }
		
		/**
		 * Closes the current popup first, which pauses any playing voice, then fills in the new
		 * sight. Directions 0 to 3 pick one of four pointer backgrounds, and any other value keeps
		 * the previous one. A null mark leaves the popup closed.
		 */
		public void openWindow(SightInfo mark,int direction)
		{
			closeWindow();  //先关闭当前窗口
			if (mark!=null)
			{
				cur_sport=mark;
				nameView.setText(cur_sport.name);
				if (cur_sport.introduce!=null && !cur_sport.introduce.equals(""))
					imageView.setVisibility(View.VISIBLE);
				else
					imageView.setVisibility(View.GONE);
				//show sy button
				if (cur_sport.voicefile!=null && !cur_sport.voicefile.equals(""))
					syBtn.setVisibility(View.VISIBLE);
				else
					syBtn.setVisibility(View.GONE);
				//set bk
				if (direction==0)popView.setBackgroundResource(R.drawable.pop_1);
				if (direction==1)popView.setBackgroundResource(R.drawable.pop_2);
				if (direction==2)popView.setBackgroundResource(R.drawable.pop_4);
				if (direction==3)popView.setBackgroundResource(R.drawable.pop_3);
				popView.setVisibility(View.VISIBLE);
				// Measured with unspecified specs so its measured size reflects the new text, the
				// shown or hidden buttons and the new background.
				popView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
			}	
		}
		
		/**
		 * Only a visible popup is updated; it uses the same direction-to-background mapping as
		 * openWindow and is then re-measured.
		 */
		public void changeWindowDirection(int direction)
		{
			if (popView.getVisibility()==View.VISIBLE)
			{
				//set bk
				if (direction==0)popView.setBackgroundResource(R.drawable.pop_1);
				if (direction==1)popView.setBackgroundResource(R.drawable.pop_2);
				if (direction==2)popView.setBackgroundResource(R.drawable.pop_4);
				if (direction==3)popView.setBackgroundResource(R.drawable.pop_3);
				popView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)); 
			}
		}
		
		/**
		 * Hides the view and pauses playback only while a sight is open, then clears cur_sport;
		 * the player is kept for reuse.
		 */
		public void closeWindow()
		{
			if (cur_sport!=null)
			{
				popView.setVisibility(View.INVISIBLE);
				if (isPlaying)
				{
					isPlaying=false;
					mediaPlayer.pause(); //暂停
					syBtn.setBackgroundResource(R.drawable.sy_begain);
				}
				cur_sport=null;		
			}
		}
		
		public View getPopView()
		{
			return popView;
		}
		
		/**
		 * Called from onDestroy; after release the MediaPlayer cannot be used again, so the popup
		 * must not be reopened.
		 */
		public void Release()
		{
			closeWindow();
			mediaPlayer.release();
		}
	}
	

	private NaviPopWindowManager m_popViewManager=null;
	private ImageNavigateMapManager  m_Mapmanager = null;
	private GeoPoint  curMyPositon;  
	/**
	 * The loaded sights, in the source map's iteration order; each one gets exactly one overlay
	 * marker.
	 */
	private SightInfo[]   m_sights;
	private List<SightInfo> points;
	private ImageView left_button,right_button;
	private LocationManager  lm=null;
	private LocationListener locListener=null;
	private Handler m_handler;//handler
	/**
	 * Time in milliseconds of the Back press that last showed the exit toast; it starts at 0.
	 */
	private long exitTime = 0;
    /**
     * Non-null only while a manual fix is pending; the fix and the timeout dismiss it and set it
     * to null.
     */
    private ProgressDialog proDialog=null; 
    private LinearLayout  m_gps_indication; //gps indication
    private Handler deamon_handler;  //daemon handler
   	private LocationListener deamon_locListener;
   	/**
   	 * True while the background poll has GPS updates requested; it prevents overlapping requests
   	 * and tells message 300 whether there is anything to stop.
   	 */
   	private boolean deamon_searching_flag; //daemon searching gps now
   	/**
   	 * Time of the last background fix in milliseconds; it starts at 0, so the first poll's
   	 * one-hour check always passes.
   	 */
   	private long deamon_gps_time;
    /**
     * True while a manual fix is pending; the fix, the timeout, Back on the progress dialog, the
     * top-left button and onPause all clear it.
     */
    private boolean   m_is_gps_work;  //is gps work
    private TempFileManager  m_voice_load_manager;
    private ProgressBar   download_progressBar=null;
    private TempFileManager.DownLoadJob download_job=null;
    private LinearLayout m_download_area=null;
    /**
     * Counts the GPS prompts shown by onResume, which stops prompting after two.
     */
    private int notice_open_gps_times;
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_map_tab);
		m_voice_load_manager=new TempFileManager();  
		
        download_progressBar = (ProgressBar) findViewById(R.id.download_voice);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        ViewGroup.LayoutParams p = download_progressBar.getLayoutParams();
        // Scales the bar height with screen height against an 800-pixel baseline and with density;
        // for example, heightPixels 1600 and density 2 give 1600/800*2*8 = 32, and adding 0.5
        // rounds that to 32 pixels.
        p.height = (int) (displayMetrics.heightPixels/800f * displayMetrics.density * 8 + 0.5);
        download_progressBar.setLayoutParams(p);
        m_download_area=(LinearLayout)findViewById(R.id.download_area);
        m_download_area.setVisibility(View.GONE);
		
        //gps
        notice_open_gps_times=0;
        m_gps_indication=(LinearLayout)findViewById(R.id.locate_indication);
        m_is_gps_work=false;
		//handler initialize
        m_handler = new Handler()
        {
			public void handleMessage(android.os.Message msg) 
			{
				super.handleMessage(msg);
				// Message 100 is the 15 s limit for a manual fix. A fix or a Back press clears
				// m_is_gps_work first, so a late timeout returns here without showing the failure
				// dialog. A new press removes it before it sends its own.
				if (msg.what ==100)  //gps work time is up
				{
					// Removes only the manual listener; the background poll uses its own listener.
					if (!m_is_gps_work) return;
					if (lm!=null) lm.removeUpdates(locListener);
					if (proDialog!=null)
					{
						proDialog.dismiss();
						proDialog=null;
					}
					
					// Cleared before the dialog is shown, so a later press can start a new
					// attempt.
					m_is_gps_work=false;					
					AlertDialog.Builder builder = new AlertDialog.Builder(MapTabActivity.this);
					builder.setCancelable(false);
					builder.setTitle("提醒");
					builder.setPositiveButton("确   认", new android.content.DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});	
					builder.setMessage("不能获取GPS信号,定位失败！\n请确认所处位置能够接收到卫星GPS信号");
					AlertDialog infoDialog = builder.create();
					infoDialog.show();
				}
			};
        };
		
		//init map manager,set map view
		{
			curMyPositon=new GeoPoint(-1,-1);
			// Corners are in microdegrees, longitude first, which is the same scale the sight loop
			// below reaches by multiplying degrees by 1e6.
			GeoPoint geoPointLU=new GeoPoint(116191616,40011843); //Map LeftUP Point(原图左上角点)
			GeoPoint geoPointRD=new GeoPoint(116212728,39992283); //Map RightDown Point(原图右下角点)
			//shared map bitmap 
			ImageNavigateMapManager.setSharedBitMap(this,"navigate_map.jpg");
			m_Mapmanager= new ImageNavigateMapManager(this,true,"navigate_map.jpg",geoPointLU,geoPointRD);   //显示图片窗口
			//MapView
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.beautyspot_map_navigate);
			m_Mapmanager.buildNavigateMap(linearLayout);
			
			//title and locate button
			TextView title=(TextView)findViewById(R.id.activity_title);
			title.setText("导游图");			
			right_button=(ImageView)findViewById(R.id.activity_topright_button);	
			right_button.setImageResource(R.drawable.dingwei); //定位		
			right_button.setVisibility(View.VISIBLE);
			right_button.setOnClickListener(this);
			left_button=(ImageView)findViewById(R.id.activity_topleft_button);
			left_button.setImageResource(R.drawable.back);
			left_button.setVisibility(View.GONE);
			left_button.setOnClickListener(this);
			
			//map init
			//load sight data
	        VSightDataManager DBManager=new VSightDataManager(MapTabActivity.this);	        	
	        DBManager.LoadData();
	        Map<String,SightInfo> v=DBManager.getSights();
	        
        	int index=0;
        	// Copies the map's values into an array sized to the map.
        	this.m_sights=new SightInfo[v.size()];
        	for(Map.Entry<String, SightInfo> entry : v.entrySet())
        	{ 
        		this.m_sights[index]=entry.getValue();
        		index++;
        	}  
        	Drawable marker2 = getResources().getDrawable(R.drawable.sight_jd);
        	//add overlay
        	for (SightInfo point: m_sights)
        	{
        		// Converts degrees to integer microdegrees, truncating toward zero; for example,
        		// 116.2 becomes 116200000.
        		GeoPoint geoPoint=new GeoPoint((int)(point.longitude*1e6),(int)(point.latitude*1e6));
				OverlayItem item2 = new OverlayItem(marker2,geoPoint,point.name,point);
				m_Mapmanager.addOverlayItem(item2);
        	}
        	//===========================
        	float fDensity=this.getResources().getDisplayMetrics().density;
			// Sizes are given in dp and scaled by density; at density 2 a marker is 48 by 66
			// pixels.
			m_Mapmanager.setOverlaySize(Math.round(24*fDensity), Math.round(33*fDensity));
			//overlay postion
			m_Mapmanager.setOverlayOriginType(3);
			m_Mapmanager.setTapOverlayListener(this);
			
			//set other Properties
			m_Mapmanager.setNaviOverlaySize(Math.round(45*fDensity), Math.round(26*fDensity));
			m_Mapmanager.setNaviOverlayTextStyle(12*fDensity, Color.BLACK);
			m_Mapmanager.setNaviOverlayTextPosition(Math.round(3*fDensity), Math.round(15*fDensity));
			
			//set auto navi modle
			m_Mapmanager.setAutoNaviModle(false);
			// Created after the map manager but before setPopView, which needs its view.
			m_popViewManager= new NaviPopWindowManager(MapTabActivity.this);
			//another properties
			m_Mapmanager.setPopView(m_popViewManager.getPopView());
			//set max zoom level
			m_Mapmanager.setMaxZoomLevel(10);
			//set my position properties
			Drawable marker3 = getResources().getDrawable(R.drawable.pin_green);
			m_Mapmanager.setMyPositionOverlaySize(0, Math.round(30*fDensity), Math.round(36*fDensity));
			m_Mapmanager.setMyPositionTextStyle(20*fDensity, Color.RED);
			// The position overlay starts without a point; setMyPosition supplies one after a
			// successful fix.
			m_Mapmanager.setMyPositionOverlay(new OverlayItem(marker3,null,"",null));
		}
		
		 //location
		lm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		 //-------------------
	    //daemon location in backgroup
		deamon_locListener=new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location) 
			{
				// One-shot: the listener removes itself, clears the searching flag, records the
				// fix time and schedules the next check an hour later, when the age check will
				// pass again.
				lm.removeUpdates(deamon_locListener);
				deamon_searching_flag=false;
				deamon_gps_time = Calendar.getInstance().getTime().getTime();
				deamon_handler.sendEmptyMessageDelayed(200,1000*60*60);  //one Hour
			}
		
			@Override
			public void onProviderDisabled(String provider) 
			{

			}
		
			@Override
			public void onProviderEnabled(String provider) 
			{

			}
		
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) 
			{

			}
		};
		
		// Message 200 is a poll: when no search is running and GPS is on, it starts a search if
		// the last fix is over an hour old and otherwise checks again in 3 s. Message 300 is the
		// 100 s limit on a search; if the search is still running, it stops it and polls again in
		// 30 s.
		deamon_handler = new Handler()
		{
			public void handleMessage(android.os.Message msg) 
			{
				super.handleMessage(msg);
				if (msg.what ==200)  //search gps indication
				{
					if (!deamon_searching_flag)
					{
						if (MapUtilityTools.isGpsLocationOpen(MapTabActivity.this))
						{
							long deamon_current_gps_time = Calendar.getInstance().getTime().getTime();
							// Example: with a fix 30 minutes ago the difference is 1800000 ms,
							// which is under 3600000, so the else branch checks again in 3 s.
							if (deamon_current_gps_time-deamon_gps_time > 1000*60*60)  //over 1 hour 
							{
								deamon_searching_flag=true;
								lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.1f, deamon_locListener);
								// If a fix arrives before 100 s, the listener has already cleared
								// the flag and message 300 does nothing.
								deamon_handler.sendEmptyMessageDelayed(300, 100000);  
							}else
							{
								deamon_handler.sendEmptyMessageDelayed(200,1000*3);
							}
						}else
						{
							deamon_handler.sendEmptyMessageDelayed(200,1000*3);
						}
					}
				}
				
				if (msg.what ==300)  //sure stop search gps
				{
					if (deamon_searching_flag)
					{
						deamon_searching_flag=false; 
						lm.removeUpdates(deamon_locListener);
						deamon_handler.sendEmptyMessageDelayed(200,1000*30);
					}
				}
			};
        };
	}
	
	//visit name------mapManager call
	@Override
	public void onTapOn(Context context, View popView, Object item, int direction) 
	{
		// The item is the SightInfo attached to each OverlayItem in onCreate, which is why the
		// cast holds for sight markers.
		m_popViewManager.openWindow((SightInfo)item, direction);		
	}

	//window change direction----mapManager call
	@Override
	public void onTapDirectionChanged(Context context, View popView,Object item, int direction) 
	{
		m_popViewManager.changeWindowDirection(direction);
	}
	//tap leave pic
	@Override
	public void onTapOff(Context context, View popView) 
	{
		m_popViewManager.closeWindow();	
	}
	
	@Override
	public void onNaviMapState(boolean is_in_navimap) 
	{
		// The back button shows only while the map manager reports the view is outside the
		// navigation map; the top-left handler returns to it.
		if (is_in_navimap)
			left_button.setVisibility(View.GONE);
		else
			left_button.setVisibility(View.VISIBLE);
	}
		
	//set GPS Dialog
	private void show_setGPS_Prompt_Dialog()
    {
		// Yes opens the system location settings; onResume checks the GPS state again when the
		// user comes back.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("没有可用的定位服务").setMessage("是否打开GPS定位?");
		builder.setPositiveButton("是", new AlertDialog.OnClickListener() {
    		public void onClick(DialogInterface dialog,int which) 
    		{
    			MapUtilityTools.switchToSystemLocationSetWindow(MapTabActivity.this);
    		}
		}).setNegativeButton("否", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();

    }
	
	@Override
	public void onBackPressed() 
	{
		// The first press, or any press more than 2 s after the last toast, only shows the toast
		// and records the time. Example: presses at 1000 ms and 2500 ms differ by 1500 ms, so the
		// second one goes home.
		if ((System.currentTimeMillis() - exitTime) > 2000)
		{
			Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else 
		{
			BeaconActionManager.backToHome(this);
		}
	}

	//click event
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.activity_topright_button: //定位
				// Presses while a fix is pending are ignored.
				if (!m_is_gps_work)
				{
					if (!MapUtilityTools.isGpsLocationOpen(this))   //gps is disable
						show_setGPS_Prompt_Dialog();
					else
					{
						// The listener is created once and re-registered on each press.
						if (locListener==null)
						{
							locListener=new LocationListener() 
				    			{		
				    				@Override
				    				public void onStatusChanged(String provider, int status, Bundle extras)
				    				{
				    				}
				    		
				    				@Override
				    				public void onProviderEnabled(String provider)
				    				{
				    				}
				    		
				    				@Override
				    				public void onProviderDisabled(String provider) 
				    				{
				    				}
				    		
				    				@Override
				    				public void onLocationChanged (Location location) 
				    				{
				    					// Clearing this flag first makes the pending timeout
				    					// message a no-op until the next press removes it. The
				    					// listener is one-shot and removes itself at the end.
				    					m_is_gps_work=false;
				    			    	if (proDialog!=null)
				    					{
				    						proDialog.dismiss();
				    						proDialog=null;
				    					}				    			
				    					// Uses the same microdegree conversion as the sights, so
				    					// isInMapArea compares against the corner points set in
				    					// onCreate.
				    					GeoPoint geoPoint=new GeoPoint((int)(location.getLongitude()*1e6),(int)(location.getLatitude()*1e6));
				    					if (m_Mapmanager.isInMapArea(geoPoint))
				    					{
				    						// Navigation mode is left before the position is set
				    						// and the map is centred on it.
				    						if (m_Mapmanager.isNaviModleOnNow())
							    			{
							    				m_Mapmanager.leaveNaviModel();
							    			}
				    						m_Mapmanager.setMyPosition(geoPoint);
				    						m_Mapmanager.setCenter(geoPoint);
				    					}else
				    					{
				    						AlertDialog.Builder builder = new AlertDialog.Builder(MapTabActivity.this);
				    						builder.setCancelable(false);
				    						builder.setTitle("提醒");
				    						builder.setPositiveButton("确   认", new android.content.DialogInterface.OnClickListener() {		
				    							@Override
				    							public void onClick(DialogInterface dialog, int which) {
				    								dialog.dismiss();
				    							}
				    						});	
				    						builder.setMessage("当前不在景区范围内,无法定位!");
				    						AlertDialog infoDialog = builder.create();
				    						infoDialog.show();
				    					}
				    					
				    					lm.removeUpdates(locListener);							    									
				    				}
				    			};
						}
						// Requests updates at most every 1000 ms or every 0.1 m; the listener
						// removes itself after the first fix.
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.1f, locListener);
						// Removing any earlier timeout before posting leaves only this attempt's
						// 15 s limit pending.
						m_handler.removeMessages(100);
						m_handler.sendEmptyMessageDelayed(100, 1000*15);
						//begin wait progress
						m_is_gps_work=true;
						proDialog = new ProgressDialog(this);
						proDialog.setTitle("定位");
						proDialog.setMessage("正在进行GPS定位.....\n");
						proDialog.setCancelable(false);
						proDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
						{	
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
							{
								boolean result=false;
								switch(keyCode)
								{
									// Back cancels the attempt outright; because the timeout is
									// removed, no failure dialog follows.
									case KeyEvent.KEYCODE_BACK:
										m_handler.removeMessages(100);
										m_is_gps_work=false;
										lm.removeUpdates(locListener);
										proDialog.dismiss();		
										result=true;
										break;
									default:
										break;
								}
								return result;
							}
						});		
						proDialog.show();
					}
				}
				break;
			case R.id.activity_topleft_button: //返回			
				// Clears the pending-fix flag, the position marker and the open popup, hands
				// control back to the map manager through setNaviModleByHandle, and stops any
				// running download.
				m_is_gps_work=false;
				m_Mapmanager.clearMyPosition();
				m_Mapmanager.clearCurOverlay();  //clear popwin
				m_Mapmanager.setNaviModleByHandle();
				if (download_job!=null)
				{
					download_job.stopJob();
					download_job=null;
				}
				break;
		}	
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// System.gc only hints to the runtime; it does not force a collection.
		System.gc();
		//gps location open?
		if (!MapUtilityTools.isGpsLocationOpen(this))   //gps is disable
		{
			// Prompts only on the first two resumes that find GPS off.
			if (notice_open_gps_times<2)
			{ 
				show_setGPS_Prompt_Dialog();
				notice_open_gps_times++;
			}
		}
		//开始后台定位
		deamon_handler.sendEmptyMessageDelayed(200,1000);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Stops both the manual fix and the background poll, and clears the searching flag so the
		// next resume starts polling fresh.
		m_is_gps_work=false;
		if (lm!=null)
		{
			if (locListener!=null) lm.removeUpdates(locListener);
			deamon_handler.removeMessages(200);
			deamon_handler.removeMessages(300);	
			if (deamon_locListener!=null)
				lm.removeUpdates(deamon_locListener);
			deamon_searching_flag=false;
		}
		m_gps_indication.setVisibility(View.GONE);
		m_Mapmanager.clearCurOverlay();
		System.gc();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Releases the popup manager first so the player is freed, then stops any download before
		// calling super.onDestroy.
		if (m_popViewManager!=null) m_popViewManager.Release();
		m_Mapmanager.release();
		if (download_job!=null)
		{
			download_job.stopJob();
			download_job=null;
		}
		super.onDestroy();
		System.gc();
	}
}
