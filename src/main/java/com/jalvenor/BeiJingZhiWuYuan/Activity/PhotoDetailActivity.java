/*
 * Pages through the album photos with a ViewPager, starting at the index passed as "idx" and
 * showing the current photo's name below. The photo list arrives serialized under "images".
 * MyViewPageAdapter loads each page's bitmap when the pager creates the page and stores the bitmap
 * and its ImageView on that PhotoInfo. destroyItem and onDestroy use those stored objects to
 * detach and recycle them. MyListener keeps the caption in step with the selected page.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.Model.MyMemManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.PhotoInfo;
import com.jalvenor.BeiJingZhiWuYuan.R;

import java.util.List;

public class PhotoDetailActivity extends Activity
{
	private TextView imageNameView;
	private MyViewPageAdapter viewAdpter;
	private ViewPager viewPager;
	private List<PhotoInfo> image_list;
	private float origin_Point_x,origin_Point_y;
	/**
	 * idx holds the start position taken from the intent; later page changes do not update it.
	 */
	private int fingers,idx;//当前索引
	private float oldDistance;
    private boolean m_moveFlag;

	@Override
	public void onCreate(Bundle icicle) 
    {
    	System.gc();
    	super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Defaults to the first photo when no "idx" extra is present.
		idx = this.getIntent().getIntExtra("idx", 0);
    	image_list = (List<PhotoInfo>)getIntent().getSerializableExtra("images");
    	setContentView(R.layout.activity_photo_detail);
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
                switch (v.getId()) 
                {
                	case R.id.activity_topleft_button:
                		finish();
                		break;
				}
            }
		});
        
        viewPager = (ViewPager)findViewById(R.id.navi_viewPager);
        imageNameView = (TextView)findViewById(R.id.spot_name);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int screenHeight = wm.getDefaultDisplay().getHeight();
        
        DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
        //按屏幕高度调整viewPager高度
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
		// Scales the layout height by screen height against an 800-pixel baseline. Example: height
		// 600, density 2.0, screen height 1280 gives 600/2=300, ×1.5=450, ×1280=576000, /800=720
		// pixels.
		params.height = (int)(params.height/dm.density*1.5*screenHeight/800);
		viewPager.setLayoutParams(params);
        
        viewAdpter = new MyViewPageAdapter();
        viewPager.setAdapter(viewAdpter);
        // The listener is not yet attached here, so the caption for the start page is set by hand
        // on the next line.
        viewPager.setCurrentItem(idx);
		
		imageNameView.setText(image_list.get(idx).getName());
        viewPager.setOnPageChangeListener(new MyListener());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (viewPager != null) {
			viewPager.removeAllViews();
		}
		
		// Detaches and recycles whatever pages the pager still held, clearing the references on
		// each PhotoInfo.
		for(int i=0;i<image_list.size();i++)
		{
			if(image_list.get(i).getViewObject() != null)
			{
				viewPager.removeView((ImageView)image_list.get(i).getViewObject());
				image_list.get(i).setViewObject(null);
			}
			if(image_list.get(i).getBitMapObject() != null)
			{
				((Bitmap)image_list.get(i).getBitMapObject()).recycle();
				image_list.get(i).setBitMapObject(null);
			}
		}
	}
	
	class MyListener implements ViewPager.OnPageChangeListener
	{
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int idx) {
			// The parameter hides the idx field, so only the caption changes and the field keeps
			// the start index.
			imageNameView.setText(image_list.get(idx).getName());
		}
	}
	
	/**
	* 当前的ViewPage控件的Adapter
	*/
	public class MyViewPageAdapter extends PagerAdapter {
	
		@Override
		public int getCount() {
			return image_list.size();
		}
	
		@Override
		public Object instantiateItem(View v, int position) {
			ImageView showImageView = new ImageView(PhotoDetailActivity.this);
			Bitmap bm = MyMemManager.readBitMapByLimit(PhotoDetailActivity.this, image_list.get(position).getFileName());
			showImageView.setImageBitmap(bm);
			// The bitmap and view are stored on the PhotoInfo so destroyItem can find them by
			// position alone.
			image_list.get(position).setBitMapObject(bm);
			image_list.get(position).setViewObject(showImageView);
			showImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			((ViewPager) v).addView(showImageView);
			return showImageView;
		}
	
		@Override
		public boolean isViewFromObject(View v, Object o) {
			// The object returned by instantiateItem is the ImageView itself, so a page matches
			// its key by identity.
			return v == o;
		}
	
		@Override
		public int getItemPosition(Object object) {
		return super.getItemPosition(object);
		}
	
		@Override
		public void destroyItem(View v, int position, Object o) {
			((ViewPager) v).removeView((ImageView)image_list.get(position).getViewObject());
			((Bitmap)image_list.get(position).getBitMapObject()).recycle();
			// References are cleared after the recycle, so onDestroy skips this page.
			image_list.get(position).setBitMapObject(null);
			image_list.get(position).setViewObject(null);
			System.gc();
		}
	
		@Override
		public void finishUpdate(View arg0) {
		}
	
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
	
		@Override
		public Parcelable saveState() {
			// No state is saved, so the pager's position is not restored by the pager itself; the
			// start page always comes from "idx".
			return null;
		}
	
		@Override
		public void startUpdate(View arg0) {
		}
	}
}
