/*
 * Shows the photo album as a three-column waterfall of asset images and opens a paging detail view
 * when a photo is tapped. WaterFallManager drives the layout and calls back into this activity.
 * onGetData supplies the data, getView builds each cell, onShowView, onHidleView and onReleaseView
 * load and free bitmaps as cells come and go, and onViewClicked handles taps. image_list holds one
 * MyAlbumImageInfo per photo, indexed by the position the manager passes. Each entry keeps its
 * cell's ImageView and current bitmap so later callbacks can swap or recycle them, and onDestroy
 * releases the manager.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.Model.MyMemManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.PhotoInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;
import com.jalvenor.waterfall.WaterFallLayout;
import com.jalvenor.waterfall.WaterFallManager;
import com.jalvenor.waterfall.WaterFallimageView;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumActivity extends Activity implements WaterFallManager.WaterFallManagerInterface
{
	private ScrollView mScrollView;					//ScrollView
	private WaterFallLayout mWaterFall;				//图片容器
	private LinearLayout mLinearLayout;				//加载视图
	private WaterFallManager mManager;				//管理器
	private LayoutInflater inflater;
	/**
	 * One entry per photo, in the same order as beautyspot_photos; every callback position indexes
	 * into it.
	 */
	private List<MyAlbumImageInfo> image_list = null;
	/**
	 * Set on the first onGetData so the photos are loaded and appended only once.
	 */
	private boolean dateLoaded;
	/**
	 * Kept so onViewClicked can hand the same ordered list to the detail screen, where a position
	 * selects the same photo.
	 */
	private PhotoInfo [] beautyspot_photos;
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle icicle) 
    {
    	System.gc();
    	super.onCreate(icicle);
    	dateLoaded = false;
		// Created before initActivity builds the manager, because the manager's callbacks index
		// into this list.
		image_list = new ArrayList<MyAlbumImageInfo>();
    	//初始化activity
    	initActivity();
    	System.gc();
	}
    
    public void LoadData()
    {
    	VSightDataManager vdm = new VSightDataManager(this);
		beautyspot_photos = vdm.getAllPhotoAlbum();
		// A null or empty result leaves image_list unchanged, so onGetData then appends zero
		// images.
		if(beautyspot_photos != null && beautyspot_photos.length > 0)
		{
			for(int i=0;i<beautyspot_photos.length;i++)
			{
				MyAlbumImageInfo info = new MyAlbumImageInfo();
				info.fileName = beautyspot_photos[i].getName();
				// getFileName is the asset path that getView and onShowView read the bitmap from;
				// getName is only the caption.
				info.filePath = beautyspot_photos[i].getFileName();
				image_list.add(info);
			}
		}
    }
    
    public void initActivity()
	{
		//设置标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature requested above has to come before setContentView, or Android
		// throws.
		setContentView(R.layout.activity_photo_album);
		TextView tv = (TextView)findViewById(R.id.activity_title);
    	tv.setText("相册");
		//设置左按钮
        ImageView left_button = (ImageView) findViewById(R.id.activity_topleft_button);
        left_button.setImageResource(R.drawable.back);
        left_button.setVisibility(View.VISIBLE);
        left_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
			public void onClick(View v) 
            {
                // The listener is attached only to the top-left button, so this switch only ever
                // sees that id.
                switch (v.getId()) 
                {
                	case R.id.activity_topleft_button:
                		finish();
                		System.gc();
                		break;
				}
            }
		});
	    //init waterfall layout with 3 panels
		mScrollView = (ScrollView)findViewById(R.id.imageScrollview);
		mLinearLayout = (LinearLayout)findViewById(R.id.waterfallimageLoadLayout);
		mWaterFall = (WaterFallLayout)findViewById(R.id.waterfallImageLayout);
		
		//init view state
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    // The screen height and the column count of 3 are passed to the manager for laying out the
	    // waterfall.
	    int screenHeight = wm.getDefaultDisplay().getHeight();
	    inflater = getLayoutInflater();
		
		//init manager
	    mManager = new WaterFallManager(this, mScrollView, mWaterFall, mLinearLayout,screenHeight, 3, this);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// On back down the activity finishes and the method returns true; other keys fall
			// through to super.
			finish();
    		System.gc();
		}
		else 
		{
			return super.onKeyDown(keyCode, event);
		}
		// 返回TRUE
		return true;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (mManager != null) {
			mManager.Release();
		}
	}
	
	@Override
	public void onShowView(int position, View convertView) 
	{
		// A null cell has nothing to fill, so the call does nothing.
		if(convertView != null)
		{
			MyAlbumImageInfo info = image_list.get(position); 
			// A bitmap is decoded only if hide or release freed it. Here the whole asset is
			// decoded with BitmapFactory, whereas getView uses MyMemManager.readBitMapByLimit.
			if(info.bm == null)
			{
				try
				{
					// If opening or decoding fails, the exception is swallowed and info.bm stays
					// null, so the next show tries again.
					InputStream in = getAssets().open(info.filePath);
					Bitmap bm = BitmapFactory.decodeStream(in);
					in.close();
					info.bm = bm;
					info.image.setImageBitmap(bm);
				}
				catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onHidleView(int position, View convertView) 
	{
		if(convertView != null)
		{
			MyAlbumImageInfo info = image_list.get(position); 
			if(info.bm != null)
			{
				// The view is cleared before the recycle so it never draws a recycled bitmap;
				// nulling bm lets onShowView reload it later.
				info.image.setImageBitmap(null);
				info.bm.recycle();
				info.bm = null;
			}
		}
	}

	@Override
	public void onReleaseView(int position, View convertView) 
	{
		if(convertView != null)
		{
			MyAlbumImageInfo info = image_list.get(position); 
			if(info.bm != null)
			{
				info.image.setImageBitmap(null);
				info.bm.recycle();
				info.bm = null;
			}
		}
	}

	@Override
	public View getView(int position, View convertView) 
	{
		View v = null;
		if(convertView != null)
		{
			v=convertView;
		}
		else
		{
			v=inflater.inflate(R.layout.photo_album_list_item, null);
		}
		
		// The cell's ImageView is stored on the entry so the show, hide and release callbacks can
		// reach it by position.
		MyAlbumImageInfo info = image_list.get(position);
		TextView name = (TextView)v.findViewById(R.id.waterfall_image_name);
		WaterFallimageView image = (WaterFallimageView)v.findViewById(R.id.waterfall_image);
		//保存对象
		info.image = image;
		name.setText(info.fileName);
	    image.setScaleType(ImageView.ScaleType.FIT_XY);
	    Bitmap bm = MyMemManager.readBitMapByLimit(this, info.filePath);
	    info.bm = bm;
		image.setImageBitmap(bm);
		return v;
	}

	@Override
	public synchronized void onGetData(WaterFallManager manager) 
	{
		//标记数据已加载，数据只被加载一次
		if(!dateLoaded)
		{
			dateLoaded = true;
			int oldsize = image_list.size();
			LoadData();
			// Only the newly added count is appended; for example, an empty list that gains 20
			// photos appends 20.
			manager.AppendImages(image_list.size() - oldsize);
		}
	}
	
	@Override
	public void onViewClicked(int position, View convertView) {
		Intent intent = new Intent(getApplicationContext(), PhotoDetailActivity.class);
		intent.putExtra("idx", position);
		List<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
    	// Copies the array into an ArrayList sent as a Serializable extra; PhotoDetailActivity
    	// reads it as "images" together with the start index "idx".
    	for(int i=0;i<beautyspot_photos.length;i++)
    	{
    		photoList.add(beautyspot_photos[i]);
    	}
		intent.putExtra("images", (Serializable)photoList);
		startActivity(intent);
	}

	/**
	 * Per-photo state: caption, asset path, and the bitmap and image view currently bound to its
	 * waterfall cell.
	 */
	public class MyAlbumImageInfo implements Serializable {
		public String fileName;
		public String filePath;
		public Bitmap bm;
		public ImageView image;
	}
}
