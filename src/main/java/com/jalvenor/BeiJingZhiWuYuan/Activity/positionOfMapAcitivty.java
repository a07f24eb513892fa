/*
 * Displays a scrollable image map with sight markers, a popup for each tapped sight, one-shot GPS
 * locating and a background GPS check. onCreate reads the Type extra to choose between a tour path
 * with numbered markers and all sights with one shared marker, and can add a marked position on
 * top; onNewIntent rebuilds the same overlays for a later request. The map manager reports taps
 * and scrolling through the onTap methods, which drive the inner NaviPopWindowManager; that popup
 * opens a detail activity, plays voice files, or offers to download them through TempFileManager.
 * Two Handlers run timers: m_handler times out a locate request made by the user, and
 * deamon_handler repeats background GPS searches between onResume and onPause.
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

import com.jalvenor.BeiJingZhiWuYuan.Model.SightInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.TempFileManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.TourEntryInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.TourPathInfo;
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

/**
 * Implements onTapOverlayListener so the map manager can report popup taps and map scrolling, and
 * View.OnClickListener for the two title-bar buttons.
 */
public class positionOfMapAcitivty extends Activity implements onTapOverlayListener,View.OnClickListener {
	
	/**
	 * Numbered marker drawables for tour-path stops: the stop at index i uses entry i, so a tour
	 * path drawn here can hold at most eleven sights.
	 */
	private int[] position_item={R.drawable.pos_1,R.drawable.pos_2,R.drawable.pos_3,R.drawable.pos_4,R.drawable.pos_5,
			R.drawable.pos_6,R.drawable.pos_7,R.drawable.pos_8,R.drawable.pos_9,R.drawable.pos_10,R.drawable.pos_11};
	
	private ImageView left_button;
    private ImageView right_button;
    private ImageNavigateMapManager  m_Mapmanager;
	private NaviPopWindowManager m_popViewManager;
	
	private boolean m_is_gps_work; //mark whether gps_locate is working!
	/**
	 * locListener is built on the first locate press and reused after that; onPause removes it
	 * only when it exists.
	 */
	private LocationManager lm=null;
	private LocationListener locListener=null;
	private Handler m_handler;
	private LinearLayout m_gps_indication;
	private GeoPoint curMyPositon;
	private VSightDataManager sightManager; 
	private long exitTime=0;
	private ProgressDialog proDialog=null;
	
	/**
	 * The deamon_ fields form a background GPS cycle: message 200 starts a search, message 300
	 * ends a search that ran too long, and deamon_gps_time holds the epoch milliseconds of the
	 * last background fix. It starts at 0, so the first check always passes the one-hour test.
	 */
	private Handler deamon_handler;
	private LocationListener deamon_locListener=null;
	private boolean deamon_searching_flag=false;
	private long deamon_gps_time=0;
	private ProgressBar download_progressBar=null;//used to display the progress of download process!
	private TempFileManager m_voice_load_manager;  //used to manage the download of the voice data
	private LinearLayout m_download_area=null;
	/**
	 * Non-null while a voice download runs; while it is set, the download prompt is not shown
	 * again, and the back button and onDestroy stop the job.
	 */
	private TempFileManager.DownLoadJob download_job=null;
	
	/**
	 * Counts the GPS-off prompts shown from onResume, which are capped at two per activity
	 * instance.
	 */
	private int notice_open_gps_times;
	
	/**
	 * The sights currently on the map, replaced each time onCreate or onNewIntent rebuilds the
	 * overlays.
	 */
	private SightInfo[] m_sights;
	private List<SightInfo> points;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_position_of_map);
		
		// The extras are used without a null check, so the starting intent must carry a bundle; a
		// missing Type reads as 0 and takes the all-sights branch.
		Bundle iBundle = this.getIntent().getExtras();
		int type = iBundle.getInt("Type");//1 mark a position, 2 show a tour path, otherwise show all sights
		
		m_voice_load_manager = new TempFileManager();
		download_progressBar=(ProgressBar)findViewById(R.id.download_voice);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(dm);
		// Worked example: heightPixels 1600 and density 2.0 give 1600/800*2*8+0.5 = 32.5, and the
		// int cast makes it 32 pixels; the +0.5 rounds to the nearest pixel.
		ViewGroup.LayoutParams p = download_progressBar.getLayoutParams();
		p.height=(int)(dm.heightPixels/800.0f*dm.density*8+0.5); //scale the bar height with the screen height
		download_progressBar.setLayoutParams(p);
		
		m_download_area = (LinearLayout)findViewById(R.id.download_area);
		// Stays hidden until a download job starts; startDownloadJob receives it together with the
		// progress bar.
		m_download_area.setVisibility(View.GONE);
		
		
		notice_open_gps_times = 0;
		
		m_gps_indication = (LinearLayout) findViewById(R.id.locate_indication);
		m_is_gps_work = false;
		// Runs on the main thread; message 100 is the 15-second timeout posted by the locate
		// button.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The m_is_gps_work check silences this timeout when a fix already arrived or the
				// activity paused, since those paths don't remove message 100; the next locate
				// press does, before it sends its own.
				if (msg.what == 100 && m_is_gps_work) {
					if(lm!=null) lm.removeUpdates(locListener);
					if(proDialog!=null){
						proDialog.dismiss();
						proDialog = null;
					}
					m_is_gps_work = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(positionOfMapAcitivty.this);
					builder.setCancelable(false);
					builder.setTitle("提醒");
					builder.setPositiveButton("确   认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.setMessage("不能获取GPS信号,定位失败！\n请确认所处位置能够接收到卫星GPS信号");
					AlertDialog infoDialog = builder.create();
					infoDialog.show();
				}
			}
		};
        
        curMyPositon = new GeoPoint(-1,-1);
        // Map image corners, in the same integer units of degrees times 10^6, longitude first,
        // that every GeoPoint in this class uses.
        GeoPoint geoPointLU=new GeoPoint(116191616,40011843); 
        GeoPoint geoPointRD=new GeoPoint(116212728,39992283);
        
        ImageNavigateMapManager.setSharedBitMap(this, "navigate_map.jpg");
        m_Mapmanager=new ImageNavigateMapManager(this, true, "navigate_map.jpg", geoPointLU, geoPointRD);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.beautyspot_map_navigate);
        m_Mapmanager.buildNavigateMap(linearLayout);
        TextView title=(TextView)findViewById(R.id.activity_title);
        title.setText("导游图");
        
        
        right_button=(ImageView)findViewById(R.id.activity_topright_button);
        right_button.setImageResource(R.drawable.dingwei);
        right_button.setVisibility(View.VISIBLE);
        right_button.setOnClickListener(this);
        
        left_button=(ImageView)findViewById(R.id.activity_topleft_button);
        left_button.setImageResource(R.drawable.back);
        left_button.setVisibility(View.VISIBLE);
        left_button.setOnClickListener(this);
        
        sightManager=new VSightDataManager(this);
        // Loaded before getTours and getSights read the tour and sight tables below.
        sightManager.LoadData();
        // Density converts the dp overlay sizes below to pixels; at density 2.0, 32 by 38 becomes
        // 64 by 76.
        float scale=getResources().getDisplayMetrics().density;
        
        
        // Every type except 2, type 1 included, draws all sights; type 1 only adds its own marker
        // afterwards.
        if(type == 2){//show tour path
        	int cur_tour=iBundle.getInt("cur_tour");
    		int cur_path=iBundle.getInt("cur_path");
    		TourEntryInfo[] tour_info = sightManager.getTours();
    		// cur_tour and cur_path index straight into the arrays, so they must be valid for the
    		// loaded data.
    		TourPathInfo tour_path = tour_info[cur_tour].paths[cur_path];
    		
    		m_sights = tour_path.sight;
    		
    		for(int i=0;i<m_sights.length;i++){
    			SightInfo point = m_sights[i];
    			Drawable marker2=getResources().getDrawable(position_item[i]);
    			// Degrees become integer microdegrees by truncation: a longitude of 116.2 gives
    			// 116200000.
    			GeoPoint geoPoint=new GeoPoint((int) (point.longitude*1E6), (int) (point.latitude*1E6));
				OverlayItem item=new OverlayItem(marker2, geoPoint, point.name,point);
				m_Mapmanager.addOverlayItem(item);
			}
    		
    	  m_Mapmanager.setOverlaySize(Math.round(32*scale),Math.round(38*scale));
    	  m_Mapmanager.setOverlayOriginType(3);
    	  m_Mapmanager.setTapOverlayListener(this);
        }else{
        	// The map's iteration order sets the array order.
        	Map<String, SightInfo> v = sightManager.getSights();
        	int i=0;
        	m_sights = new SightInfo[v.size()];
    		for(Map.Entry<String, SightInfo> entry:v.entrySet()){
    			m_sights[i] = entry.getValue();
    			i++;
    		}
    		
    		// All sights share one marker drawable, fetched once outside the loop.
    		Drawable marker2=getResources().getDrawable(R.drawable.sight_jd);
			for(SightInfo point:m_sights){
				GeoPoint geoPoint=new GeoPoint((int) (point.longitude*1E6), (int) (point.latitude*1E6));
				OverlayItem item=new OverlayItem(marker2, geoPoint, point.name,point);
				m_Mapmanager.addOverlayItem(item);
			}
    	  m_Mapmanager.setOverlaySize(Math.round(24*scale),Math.round(33*scale));
    	  m_Mapmanager.setOverlayOriginType(3);
    	  m_Mapmanager.setTapOverlayListener(this);
        }
    		
    	
        
        // The popup view is created once and handed to the map manager, which places it and
        // reports taps through onTapOn, onTapDirectionChanged and onTapOff.
        m_popViewManager = new NaviPopWindowManager(this);
        m_Mapmanager.setPopView(m_popViewManager.getPopView());
        m_Mapmanager.setMaxZoomLevel(10);
        // The marked position is a new SightInfo with no introduction or voice file, so its popup
        // hides the detail image and the voice button.
        if(type == 1){//mark position
        	m_Mapmanager.setZoomLevel(4);
        	double longitude = iBundle.getDouble("longitude");
    		double latitude = iBundle.getDouble("latitude");
    		String name = iBundle.getString("name");
    		Drawable marker4 = getResources().getDrawable(R.drawable.position);
    		SightInfo point = new SightInfo();
    		point.name = name;
    		point.longitude = longitude;
    		point.latitude = latitude;
    		point.introduce = null;
    		point.logoimagefile = null;
    		point.voicefile = null;
    		GeoPoint geoPoint=new GeoPoint((int) (longitude*1E6), (int) (latitude*1E6));
    		OverlayItem item=new OverlayItem(marker4, geoPoint, name,point);
    		m_Mapmanager.addOverlayItem(item);
    		m_Mapmanager.setCenter(geoPoint);
        }else{//initial zoom to map all
        	m_Mapmanager.setZoomLevel(1);
        }
		
        // The my-position overlay starts with a null point; setMyPosition fills it when the locate
        // listener gets a fix inside the map area.
        Drawable marker3=getResources().getDrawable(R.drawable.pin_green);
        m_Mapmanager.setMyPositionOverlaySize(0,Math.round(30*scale),Math.round(36*scale));
        m_Mapmanager.setMyPositionTextStyle(20*scale, Color.RED);
        m_Mapmanager.setMyPositionOverlay(new OverlayItem(marker3, null, "", null));
        
        
        //************GPS_Init********************
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Background listener: the first fix ends the search, records its time and schedules the
        // next check one hour later.
        deamon_locListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				lm.removeUpdates(deamon_locListener);
				deamon_searching_flag=false;
				deamon_gps_time=Calendar.getInstance().getTime().getTime();
				deamon_handler.sendEmptyMessageDelayed(200,3600*1000);//if get gps successful, the interval after check gps again is one hour
			}

			@Override
			public void onProviderDisabled(String provider) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}
		};
		
		// Message 200 polls every 3 seconds until GPS is on and an hour has passed since the last
		// fix, then starts a search. Each message is ignored when the flag doesn't match it, so a
		// 300 that arrives after a fix does nothing.
		deamon_handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==200 && !deamon_searching_flag){
					long cur_time=Calendar.getInstance().getTime().getTime();
					// Example: a fix at time T posts 200 for T+3600 s, where cur_time-T can come
					// out just under or exactly 3600000, fail the strict test and be checked again
					// 3 seconds later.
					if(MapUtilityTools.isGpsLocationOpen(positionOfMapAcitivty.this)&&(cur_time-deamon_gps_time>3600*1000)){
					   deamon_searching_flag = true;
					   lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.1f, deamon_locListener);
					   deamon_handler.sendEmptyMessageDelayed(300,100*1000); //if within 100 seconds the gps can't find the satellite, will retry after next 30 seconds!
					}else deamon_handler.sendEmptyMessageDelayed(200,3000);
				}
				
				if(msg.what==300&&deamon_searching_flag){
					deamon_searching_flag = false;
					lm.removeUpdates(deamon_locListener);
					deamon_handler.sendEmptyMessageDelayed(200,30*1000);
				}
			}
		};
		
	}

	@Override
	public void onTapOn(Context context,View popView,Object sight,int direction) {
		m_popViewManager.openWindow((SightInfo)sight, direction);
	}
	
	@Override
	public void onTapDirectionChanged(Context context,View popView, Object sight,int direction) {
		m_popViewManager.changeWindowDirection(direction);
	}
	@Override
	public void onTapOff(Context context,View popView) {
		m_popViewManager.closeWindow();
	}
	
	@Override
	public void onNaviMapState(boolean onScrolling) {
		if(onScrolling) left_button.setVisibility(View.GONE);
		else left_button.setVisibility(View.VISIBLE);
	}
	
    /**
     * Inner class that owns the one popup view and MediaPlayer and reads the activity's download
     * fields. cur_sport is the sight on show and is null while the popup is closed; isPlaying is
     * true from a successful start until a pause or completion.
     */
    public class NaviPopWindowManager{
    	
    	private positionOfMapAcitivty context;
    	private View popView;
    	private ImageView imageView;
    	private Button syBtn;
    	private TextView nameView;
    	private MediaPlayer mediaPlayer;
    	private SightInfo cur_sport;
    	private boolean isPlaying;
    	
    	public NaviPopWindowManager(positionOfMapAcitivty context){
    		this.context=context;
    		// Inflated with no parent; the map manager gets it through getPopView.
    		this.popView=context.getLayoutInflater().inflate(R.layout.view_pop_tips,null);
    		initPopWinddow() ;
    	}
    
    	private void initPopWinddow() {
    		// Starts invisible; openWindow shows it and closeWindow hides it.
    		popView.setVisibility(View.INVISIBLE);
    		isPlaying=false;
    		mediaPlayer = new MediaPlayer();
    		nameView=(TextView)popView.findViewById(R.id.sight_tv);
    		imageView=(ImageView)popView.findViewById(R.id.sight_info);
    		cur_sport=null;
    		
    		// The detail image opens SightInfoActivity with the sight's name, voice, image and
    		// introduction; a tap after closing does nothing because cur_sport is null.
    		imageView.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				if(cur_sport!=null){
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
    				// The button toggles: when idle it plays the voice or offers a download, and
    				// when playing it pauses. A sight with no voice file is ignored, as openWindow
    				// already hides the button for it.
    				if(cur_sport!=null&&cur_sport.voicefile!=null&&!cur_sport.voicefile.equals("")){
    					if(!isPlaying){
    						// Without storage nothing happens. If the voice pack isn't downloaded,
    						// the prompt appears only while no job is running, so taps during a
    						// download are silent.
    						if(m_voice_load_manager.isStorageFileSystemCreated()){//storage for the voice data is available
    							if(!m_voice_load_manager.checkVoiceIsDownloaded()){
    								if(download_job==null){
    									AlertDialog.Builder builder = new AlertDialog.Builder(positionOfMapAcitivty.this);
    									builder.setCancelable(false);
    									builder.setTitle("提醒");
    									builder.setPositiveButton("立即下载",
    											new DialogInterface.OnClickListener() {
    												@Override
    												public void onClick(DialogInterface dialog, int which) {
    													// Keeping the job lets the back button and onDestroy
    													// stop it.
    													download_job=m_voice_load_manager.startDownloadJob(download_progressBar, m_download_area);
    													dialog.dismiss();
    												}
    											});
    									builder.setNegativeButton("以后再说", 
    											new DialogInterface.OnClickListener() {
    												@Override
    												public void onClick(DialogInterface dialog, int which) {
    													dialog.dismiss();
    												}
    											});
    									builder.setMessage("收听语音导游讲解,需要下载25.7M资源包!");
    									AlertDialog infoDialog = builder.create();
    									infoDialog.show();
    								}
    							}else{
    								// Voice files are found by name under
    								// TempFileManager.LOCAL_DATA_PATH; a missing file, or a failed
    								// playMusic, leaves the button idle.
    								File voiceFile = new File(TempFileManager.LOCAL_DATA_PATH+"/"+cur_sport.voicefile);
        							if (voiceFile.exists()&&voiceFile.isFile()) {
        								isPlaying=playMusic(voiceFile.getPath());
        								if(isPlaying) syBtn.setBackgroundResource(R.drawable.sy_end);
        							}
    							}
    						}
    					}else{
    						isPlaying=false;
    						mediaPlayer.pause();
    						syBtn.setBackgroundResource(R.drawable.sy_begain);
    					}
    				}
    			}
    		});
    	}
    	
    	private boolean playMusic(String path){
        	try {
    			// reset returns the shared player to idle, so a new data source can be set after
    			// earlier playback or a pause.
    			mediaPlayer.reset();
    			mediaPlayer.setDataSource(path);
    			// prepare() blocks until the local file is ready, and any failure is caught below,
    			// printed and returned as false.
    			mediaPlayer.prepare();
    			mediaPlayer.start();
    			// On completion the flag and icon go back to idle, so the next tap reloads the
    			// file and plays it from the start.
    			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    				@Override
    				public void onCompletion(MediaPlayer mp) {
    					isPlaying=false;
    					syBtn.setBackgroundResource(R.drawable.sy_begain);
    				}
    			});
    			return true;
    		} catch (Exception e) {
    			e.printStackTrace();
    			return false;
    		}
        }

    	public void openWindow(SightInfo p,int direction){
    		// Closing first pauses any voice from the previous sight before the new one is shown;
    		// a null sight leaves the popup closed.
    		closeWindow();
    		if(p!=null){
    			cur_sport=p;
    			nameView.setText(cur_sport.name);

    			if(cur_sport.introduce!=null&&!cur_sport.introduce.equals("")){
    				imageView.setVisibility(View.VISIBLE);
    			}else{
    				imageView.setVisibility(View.GONE);
    			}
    			
    			if(cur_sport.voicefile!=null&&!cur_sport.voicefile.equals("")){
    				syBtn.setVisibility(View.VISIBLE);
    			}else{
    				syBtn.setVisibility(View.GONE);
    			}
    			// Direction codes 0, 1, 2 and 3 select pop_1, pop_2, pop_4 and pop_3; any other
    			// value keeps the current background.
    			if(direction==0) popView.setBackgroundResource(R.drawable.pop_1);
    			if(direction==1) popView.setBackgroundResource(R.drawable.pop_2);
    			if(direction==2) popView.setBackgroundResource(R.drawable.pop_4);
    			if(direction==3) popView.setBackgroundResource(R.drawable.pop_3);
    			popView.setVisibility(View.VISIBLE);
    			// Measuring with unspecified specs computes the popup's natural size after its
    			// text, visible children and background change.
    			popView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    		}
    		
    	}
    	
    	public void changeWindowDirection(int direction){
    		// Only a visible popup is updated; a closed one ignores direction changes.
    		if(popView.getVisibility()==View.VISIBLE){
    			if(direction==0) popView.setBackgroundResource(R.drawable.pop_1);
    			if(direction==1) popView.setBackgroundResource(R.drawable.pop_2);
    			if(direction==2) popView.setBackgroundResource(R.drawable.pop_4);
    			if(direction==3) popView.setBackgroundResource(R.drawable.pop_3);
    			popView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    		}
    	}
    	
    	
    	public void closeWindow(){
    		// Does nothing when no sight is open. Playback is paused rather than stopped, and the
    		// next play resets the player anyway.
    		if(cur_sport!=null){
    			popView.setVisibility(View.INVISIBLE);
    			if(isPlaying){
    				isPlaying=false;
					mediaPlayer.pause();
					syBtn.setBackgroundResource(R.drawable.sy_begain);
    			}
    			cur_sport=null;
    		}
    	}
    	
    	public View getPopView(){
    		return popView;
    	}

		public void Release() {
			// The player is released after closing, so the manager must not be used afterwards;
			// onDestroy is its caller here.
			closeWindow();
			mediaPlayer.release();
		}
    	
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_topright_button:{
			// A press while a request is pending is ignored.
			if(!m_is_gps_work){
				if(!MapUtilityTools.isGpsLocationOpen(this)){
					show_setGPS_Prompt_Dialog(); 
				}else{
					// Built once and reused, so each request and each removeUpdates call targets
					// the same listener.
					if(locListener==null){
						locListener = new LocationListener(){
							@Override
							public void onLocationChanged(Location location) {
								// Clearing the flag first means the pending timeout message finds
								// it false and does nothing.
								m_is_gps_work = false;
								if(proDialog!=null){
									proDialog.dismiss();
									proDialog = null;
								}
								GeoPoint point = new GeoPoint((int) (location.getLongitude() * 1E6),
										(int) (location.getLatitude() * 1E6));
								// Inside the map corners, navi mode is left before the position is
								// placed and centred; a fix outside them shows an alert instead.
								if(m_Mapmanager.isInMapArea(point)){
									if(m_Mapmanager.isNaviModleOnNow()){
										m_Mapmanager.leaveNaviModel();
									}
									m_Mapmanager.setMyPosition(point);
									m_Mapmanager.setCenter(point);
								}else{
									AlertDialog.Builder builder = new AlertDialog.Builder(positionOfMapAcitivty.this);
									builder.setCancelable(false);
									builder.setTitle("提醒");
									builder.setPositiveButton("确   认",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
									builder.setMessage("当前不在景区范围内,无法定位!");
									AlertDialog infoDialog = builder.create();
									infoDialog.show();
								}
								// Updates are removed after the first fix, which makes each
								// request one-shot.
								lm.removeUpdates(locListener);
							}

							@Override
							public void onProviderDisabled(String provider) {
								
							}

							@Override
							public void onProviderEnabled(String provider) {

							}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {
								
							}
						};
					}
					
					// Asks for fixes every second or 0.1 m. The old timeout is removed before a
					// new 15-second one is posted, so only the latest press can time out.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.1f, locListener);
					m_handler.removeMessages(100);
					m_handler.sendEmptyMessageDelayed(100,15*1000);
					m_is_gps_work = true;
					
					proDialog = new ProgressDialog(this);
					proDialog.setTitle("定位");
					proDialog.setMessage("正在进行GPS定位.....\n");
					proDialog.setCancelable(false);
					proDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							boolean result = false;  
		                    switch (keyCode)   
		                    {   
		                    // The back key is the only way out, since the dialog is not
		                    // cancelable, and it removes the timeout along with the GPS request.
		                    case KeyEvent.KEYCODE_BACK:   
		                    	m_handler.removeMessages(100);  //remove the timer
		                    	m_is_gps_work = false;
		        				lm.removeUpdates(locListener);
		                        proDialog.dismiss();
		                        result = true;  
		                        break;
		                    }
		                    return result;  
						}
					});
					proDialog.show();
				}
			}
			break;
		}
		case R.id.activity_topleft_button:{
			// Clears the locate flag and the overlays and stops any download before finishing;
			// location updates are then removed by onPause as the activity finishes.
			m_is_gps_work = false;
			m_Mapmanager.clearMyPosition();
			m_Mapmanager.clearCurOverlay();
			if(download_job!=null){
				download_job.stopJob();
				download_job=null;
			}
			this.finish();
			break;
		}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle iBundle = intent.getExtras(); 
		int type = iBundle.getInt("Type");
		m_Mapmanager.clearCurOverlay();
		if(type == 2){ //show tour path
			int cur_tour=iBundle.getInt("cur_tour");
    		int cur_path=iBundle.getInt("cur_path");
    		TourEntryInfo[] tour_info = sightManager.getTours();
    		TourPathInfo tour_path = tour_info[cur_tour].paths[cur_path];
    		
    		m_sights = tour_path.sight;
    		
    		
    		for(int i=0;i<m_sights.length;i++)
    		{
    			SightInfo point = m_sights[i];
    			Drawable marker2=getResources().getDrawable(position_item[i]);
    			GeoPoint geoPoint=new GeoPoint((int) (point.longitude*1E6), (int) (point.latitude*1E6));
				OverlayItem item=new OverlayItem(marker2, geoPoint, point.name,point);
				m_Mapmanager.addOverlayItem(item);
			}
    		
        }else{
        	Map<String, SightInfo> v = sightManager.getSights();
        	int i=0;
        	m_sights = new SightInfo[v.size()];
    		for(Map.Entry<String, SightInfo> entry:v.entrySet()){
    			m_sights[i] = entry.getValue();
    			i++;
    		}
    		
    		Drawable marker2=getResources().getDrawable(R.drawable.sight_jd);
			for(SightInfo point:m_sights){
				GeoPoint geoPoint=new GeoPoint((int) (point.longitude*1E6), (int) (point.latitude*1E6));
				OverlayItem item=new OverlayItem(marker2, geoPoint, point.name,point);
				m_Mapmanager.addOverlayItem(item);
			}
    	  
        }
        m_Mapmanager.setMaxZoomLevel(10);
		if(type == 1){ //mark position
			m_Mapmanager.setZoomLevel(4);
			double longitude = iBundle.getDouble("longitude");
			double latitude = iBundle.getDouble("latitude");
			String name = iBundle.getString("name");
			Drawable marker4 = getResources().getDrawable(R.drawable.position);
			SightInfo point = new SightInfo();
			point.name = name;
			point.longitude = longitude;
			point.latitude = latitude;
			point.introduce = null;
			point.logoimagefile = null;
			point.voicefile = null;
			GeoPoint geoPoint=new GeoPoint((int) (longitude*1E6), (int) (latitude*1E6));
			OverlayItem item=new OverlayItem(marker4, geoPoint, name,point);
			m_Mapmanager.addOverlayItem(item);
			m_Mapmanager.setCenter(geoPoint);
			
		}else{//initial zoom to map all
			m_Mapmanager.setZoomLevel(1);
		}
	}

	/**
	 * Offers to open the system location settings, and declining just cancels; both the locate
	 * button and onResume use it.
	 */
	private void show_setGPS_Prompt_Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("没有可用的定位服务").setMessage("是否打开GPS定位?");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MapUtilityTools.switchToSystemLocationSetWindow(positionOfMapAcitivty.this);
			}
		}).setNegativeButton("否",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
					}
				}).show();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		System.gc();
		
		// Example: the first resume with GPS off prompts (count 1), returning from settings with
		// GPS still off prompts again (count 2), and later resumes stay silent.
		if(!MapUtilityTools.isGpsLocationOpen(positionOfMapAcitivty.this) && notice_open_gps_times<2){//if gps is not on and has already notice less than 2 time
			show_setGPS_Prompt_Dialog();
			notice_open_gps_times++;
		}
		
		// onPause removes messages 200 and 300, so the background cycle runs only while the
		// activity is in the foreground.
		deamon_handler.sendEmptyMessageDelayed(200,1000);
	} 
	
	@Override
	public void onPause(){
		super.onPause();
		// Clearing the flag makes a later timeout do nothing and lets the next press request
		// again.
		m_is_gps_work = false;
		if(lm!=null){
			if(locListener!=null) lm.removeUpdates(locListener);
			
			deamon_handler.removeMessages(200);
			deamon_handler.removeMessages(300); 
			if(deamon_locListener!=null) lm.removeUpdates(deamon_locListener);
			deamon_searching_flag=false;  
		}
		m_gps_indication.setVisibility(View.GONE);
		m_Mapmanager.clearCurOverlay();
		System.gc();
	}
	
	
	@Override
	protected void onDestroy(){
		// Releases the popup's player and the map manager, then stops any running download, before
		// the base class is destroyed.
		if(m_popViewManager!=null)m_popViewManager.Release();
		m_Mapmanager.release();
		if(download_job!=null){
			download_job.stopJob();
			download_job=null;
		}
		super.onDestroy();
		System.gc();
	}

}
