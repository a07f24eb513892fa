/*
 * Detail screen for one sight. It shows the sight's name as the title, an optional asset image
 * scaled to screen width, an optional HTML page from assets in a WebView, and an optional voice
 * guide played with MediaPlayer. The content comes from the launching intent's extras (name,
 * voice, image, info), and onNewIntent loads new extras into the same views when the activity is
 * reused. Voice files are read from TempFileManager.LOCAL_DATA_PATH once the resource pack is
 * downloaded; until then the voice button can start a download job whose progress appears in the
 * download area. isPlaying is shared by onClick, onPause, the completion listener and onDestroy,
 * and onDestroy also frees the player, bitmap, WebView and any running job.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.Model.TempFileManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SightInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * The last decoded sight image, recycled in onDestroy.
	 */
	private Bitmap bm = null;
	private WebView info_text_view = null;
	private LinearLayout info_text_view_layout = null;
	private ScrollView info_text_view_scrollview_layout = null;
	private ImageView sight_image = null;
	private int width;
	private int hight;
	private float density;
	private ProgressBar download_progressBar = null;
	private TempFileManager m_voice_load_manager;
	/**
	 * Set when a download is started from this screen. The back button and onDestroy stop the job
	 * and clear this field.
	 */
	private TempFileManager.DownLoadJob download_job = null;
    private LinearLayout m_download_area = null;
    private String voice_file_name;
    /**
     * True after playMusic succeeds. It is cleared by a second tap, onPause, playback completion
     * or a new intent.
     */
    private boolean isPlaying;
    private boolean showImage = false;
    private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无title
		setContentView(R.layout.activity_sight_info);

		m_voice_load_manager = new TempFileManager();

		download_progressBar = (ProgressBar) findViewById(R.id.download_voice);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		ViewGroup.LayoutParams p = download_progressBar.getLayoutParams();
		// Sets the bar to 8 dp, scaled by screen height relative to 800 px. For example, a 1280-px
		// screen at density 2 gives 8*1.6*2+0.5 = 26.1, which becomes 26 px.
		p.height = (int) (8 * (displayMetrics.heightPixels / 800f)
				* displayMetrics.density + 0.5);
		download_progressBar.setLayoutParams(p);

		m_download_area = (LinearLayout) findViewById(R.id.download_area);
		// Hidden at start. startDownloadJob receives this area together with the progress bar.
		m_download_area.setVisibility(View.GONE);

		Bundle iBundle = getIntent().getExtras();
		String name = iBundle.getString("name");
		voice_file_name = iBundle.getString("voice");
		String imagefile = iBundle.getString("image");
		String info = iBundle.getString("info");
		isPlaying = false;
		mediaPlayer = new MediaPlayer();

		ImageView right_button = (ImageView) findViewById(R.id.activity_topright_button);
		right_button.setImageResource(R.drawable.info_voice);
		// The voice button appears only when the intent names a voice file.
		if (voice_file_name != null && !voice_file_name.equals("")) {
			right_button.setVisibility(View.VISIBLE);
			right_button.setOnClickListener(this);
		} else {
			right_button.setVisibility(View.GONE);
		}

		ImageView left_button = (ImageView) findViewById(R.id.activity_topleft_button);
		left_button.setImageResource(R.drawable.back);
		left_button.setVisibility(View.VISIBLE);
		left_button.setOnClickListener(this);

		info_text_view_layout = (LinearLayout) findViewById(R.id.sight_info_text_layout);
		info_text_view = (WebView) findViewById(R.id.sight_info_text);

		// Fills width, hight and density, which showContent reads for image scaling. This must
		// therefore happen before the showContent call below.
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		width = displayMetrics.widthPixels;
		hight = displayMetrics.heightPixels;
		density = displayMetrics.density;
		
		info_text_view_scrollview_layout = (ScrollView) findViewById(R.id.sight_info_text_scrollViewlayout);

		showContent(name, imagefile, info);
		
	}

	@Override
	 protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    Bundle iBundle = intent.getExtras();   
		String name = iBundle.getString("name");
		voice_file_name = iBundle.getString("voice");
		String imagefile = iBundle.getString("image");
		String info = iBundle.getString("info");
		isPlaying = false;
		// Reuses the existing views and only replaces the title, image and page.
		showContent(name, imagefile, info);
	}
	private void showContent(String name, String imagefile, String info){
		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setText(name);

		sight_image = (ImageView) findViewById(R.id.sight_image);
		// With no image name, the image view is hidden and the sight's text takes the space.
		if (imagefile == null || imagefile.equals("")) {
			sight_image.setVisibility(View.GONE);
			showImage = false;
		} else {
			try {
				InputStream imageStream = getAssets().open(imagefile);
				bm = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
				sight_image.setImageBitmap(bm);
				sight_image.setVisibility(View.VISIBLE);
				// Scales the bitmap to fill the screen width while keeping its aspect ratio. For
				// example, a 720-px screen and a 480x320 bitmap give scale 1.5 and height 480.
				float cur_scale = (float)width / bm.getWidth();
				ViewGroup.LayoutParams p = sight_image.getLayoutParams();
				p.width = width;      
				p.height = (int)(bm.getHeight()*cur_scale + 0.5);        
				sight_image.setLayoutParams(p);
				showImage = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		}
		
		if (info == null || info.equals("")) {
			// An empty info value loads an empty URL instead of an asset page.
			info_text_view.loadUrl("");
		} else {
			info_text_view.getSettings().setJavaScriptEnabled(true);//设置使用够执行JS脚本
			info_text_view.setWebViewClient(new WebViewClient(){
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                view.loadUrl(url);            
	                return true;
	            }
	        });//设置Web视图
			info_text_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			// info is a path relative to the app's assets folder.
			info_text_view.loadUrl("file:///android_asset/" + info); 
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_topright_button:
			if (voice_file_name != null && !voice_file_name.equals("")) {
				if (!isPlaying) {
					// When not playing, there are three outcomes. If the pack is downloaded, the
					// file plays if it exists. If no job belongs to this screen, storage is ready
					// and a download is already in progress, the user is told to wait. Otherwise,
					// a download is offered.
					if (m_voice_load_manager.checkVoiceIsDownloaded()) {
						String voicePath = TempFileManager.LOCAL_DATA_PATH+ "/" + voice_file_name;
						File voiceFile = new File(voicePath);
						if (voiceFile.exists() && voiceFile.isFile()) {
							isPlaying = playMusic(voiceFile.getPath());
						}
					} else {
						// Nothing happens if this screen already has a job or the storage folder
						// is not ready.
						if (download_job == null	&& m_voice_load_manager.isStorageFileSystemCreated()) {
							if (m_voice_load_manager.isCurDownloading()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(SightInfoActivity.this);
								builder.setCancelable(false);
								builder.setTitle("提醒");
								builder.setPositiveButton("确定",
								  new DialogInterface.OnClickListener() {
								   @Override
								   public void onClick(DialogInterface dialog, int which) {
									   dialog.dismiss();
								   }
							  
							  });
								builder.setMessage("当前正在下载语音导游讲解资源包,不能播放语音!");
								AlertDialog infoDialog = builder.create();
								infoDialog.show();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(SightInfoActivity.this);
								builder.setCancelable(false);
								builder.setTitle("提醒");
								builder.setPositiveButton("立即下载",
								  new DialogInterface.OnClickListener() {
								   @Override
								   public void onClick(DialogInterface dialog, int which) {
									   // Keeping the job makes later taps skip the dialog and lets
									   // back or onDestroy stop it.
									   download_job = m_voice_load_manager.startDownloadJob(download_progressBar, m_download_area);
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
			
						}
					}
				} else {
					// A second tap pauses. The next tap starts from the beginning, because
					// playMusic resets the player.
					isPlaying = false;
					mediaPlayer.pause();
				}}
			break;
		case R.id.activity_topleft_button:
			// Stops any download this screen started before leaving.
			if (download_job != null) {
				download_job.stopJob();
				download_job = null;
			}
			finish();
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new Handler is made on each resume. Its message is handled 500 ms later, by which time
		// layout has normally produced real view heights.
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
						int scrollview_layout_hight = info_text_view_scrollview_layout.getHeight();
						int layout_hight = info_text_view_layout.getHeight();
						int image_hight = sight_image.getHeight();
						// When the content is shorter than the scroll view, the WebView is
						// stretched so image plus text fill the visible height. For example, a
						// 1000-px scroll view with a 400-px image makes the WebView 600 px tall.
						if(scrollview_layout_hight > layout_hight){
							int min_hight = scrollview_layout_hight - image_hight;
							ViewGroup.LayoutParams p = info_text_view.getLayoutParams();
							p.height = min_hight;        
							info_text_view.setLayoutParams(p);
						}
	
				}
			}
			
		};
		mHandler.sendEmptyMessageDelayed(1, 500);
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Playback pauses when the screen leaves the foreground. On return it does not resume
		// until the button is tapped again.
		if (isPlaying) {
			mediaPlayer.pause();
			isPlaying = false;
		}
	}

	@Override
	public void onDestroy() {
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
		}
		if(info_text_view != null){
			// Detaches the WebView from its parent before destroying it.
			info_text_view_layout.removeView(info_text_view);
			info_text_view.removeAllViews();
			info_text_view.destroy();
		}
		if (isPlaying) {
			mediaPlayer.pause();
		}
		// Frees the native player. The instance cannot be used after this.
		mediaPlayer.release();
		isPlaying = false;
		if (download_job != null) {
			download_job.stopJob();
			download_job = null;
		}
		super.onDestroy();
	}
	
	private boolean playMusic(String path) {
		try { 
			// The reset lets the same player take a new path after an earlier playback or failure.
			mediaPlayer.reset();//把各项参数恢复到初始状态
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare(); //进行缓冲
			mediaPlayer.start();//开始播放
			// Clears isPlaying at the end of playback, so the next tap starts playback instead of
			// pausing.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					isPlaying = false;
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, such as a missing file or unsupported format, the caller stores
			// false in isPlaying.
			return false;
		} 
}
}
