/*
 * Lists topics and switches in place between that list and one topic's detail pane on the same
 * screen. While the list is showing, onResume reloads every topic from VSightDataManager into the
 * TopicAdapter. Tapping a row hides the list, shows the back and locate buttons, and loads the
 * topic's asset page into the WebView. Back returns to the list, and locate opens
 * positionOfMapAcitivty with that topic's coordinates. Row logos read through MyMemManager are
 * tracked by row position so they can be dropped when rows are reused, a row is opened, or the
 * activity ends. The hardware back key must be pressed twice within two seconds before
 * BeaconActionManager.backToHome runs.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenor.BeiJingZhiWuYuan.Model.BeaconActionManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.MyMemManager;
import com.jalvenor.BeiJingZhiWuYuan.Model.TopicInfo;
import com.jalvenor.BeiJingZhiWuYuan.Model.VSightDataManager;
import com.jalvenor.BeiJingZhiWuYuan.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TopicTabActivity extends Activity {
	private ListView topic_list_view;
	private TopicInfo[] topic_data;
	private TopicAdapter topic_list;
	private LayoutInflater inflater;
	private OnItemClickListener topic_view_listener;	
	/**
	 * True while the list is showing. onResume reloads data only then, so coming back from the map
	 * screen keeps the open detail pane.
	 */
	private boolean now_is_topic_list;
	private LinearLayout info_text_view_layout;
	private WebView info_text_view;
	private ImageView right_button;
	private ImageView left_button;
	private TextView title;
	/**
	 * Index into topic_data of the open row. The locate button reads it.
	 */
	private int cur_selected_idx;
	/**
	 * Logos keyed by row position as a string, filled by getView and emptied by
	 * clearAllBitmapOfMyMap.
	 */
	private Map<String,Bitmap> m_bitmap_list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_tab);
		
		this.m_bitmap_list = new HashMap<String,Bitmap>();
		this.inflater = getLayoutInflater();
		
		this.title = (TextView)findViewById(R.id.activity_title);
		title.setText("植物发现");
		
		
		this.left_button = (ImageView)findViewById(R.id.activity_topleft_button);
		left_button.setImageResource(R.drawable.back);
		// The back button is hidden at start because the list is shown first.
		this.left_button.setVisibility(View.GONE);
		
		
		this.right_button = (ImageView)findViewById(R.id.activity_topright_button);
		right_button.setImageResource(R.drawable.dingwei);
		this.right_button.setVisibility(View.GONE);
		
		
		// Undoes each visibility change made by onItemClick, returning the screen to list mode.
		this.left_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.activity_topleft_button:
					title.setText("植物发现");
					left_button.setVisibility(View.GONE);
					now_is_topic_list = true;
					topic_list_view.setVisibility(View.VISIBLE);
					info_text_view_layout.setVisibility(View.GONE);
					right_button.setVisibility(View.GONE);
					break;
				}
				
			}
		});
		
		// The locate button is visible only while a row is open, so cur_selected_idx points at the
		// shown topic. It sends Type 1 with that topic's longitude, latitude and name.
		this.right_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.activity_topright_button:
					Intent intent = new Intent (TopicTabActivity.this, positionOfMapAcitivty.class);
					Bundle b = new Bundle();
					b.putInt("Type", 1);
					b.putDouble("longitude", topic_data[cur_selected_idx].longitude);
					b.putDouble("latitude", topic_data[cur_selected_idx].latitude);
					b.putString("name", topic_data[cur_selected_idx].Name);
					intent.putExtras(b);
					startActivity(intent);
					break;
				}
			}
		});
		
		this.info_text_view = (WebView)findViewById(R.id.topic_info_text);
		this.info_text_view_layout = (LinearLayout)findViewById(R.id.topic_info_text_layout);		
		this.info_text_view_layout.setVisibility(View.GONE);
		
		this.now_is_topic_list = true;
		
		this.topic_data = null;
		
		this.topic_list_view = (ListView)findViewById(R.id.topic_list);		
		// The adapter starts with null data, so getCount is 0 until onResume supplies the topics.
		this.topic_list = new TopicAdapter(topic_data);
		this.topic_list_view.setAdapter(topic_list);
		this.topic_view_listener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Logos held for list rows are released before the list is hidden.
				clearAllBitmapOfMyMap();
				
				cur_selected_idx = position;
				now_is_topic_list = false;
				title.setText(topic_data[position].Name);
				left_button.setVisibility(View.VISIBLE);
				topic_list_view.setVisibility(View.GONE);
				info_text_view_layout.setVisibility(View.VISIBLE);
				right_button.setVisibility(View.VISIBLE);
				// With no info file, nothing is loaded, and the WebView keeps whatever page it
				// showed last.
				if (topic_data[position].infoFileName != null && !topic_data[position].infoFileName.equals("")) {
					info_text_view.getSettings().setJavaScriptEnabled(true);		    
				    info_text_view.setWebViewClient(new WebViewClient() {
			            public boolean shouldOverrideUrlLoading(WebView view, String url) {
			                view.loadUrl(url);
			                return true;
			            }
			        });
					
				    info_text_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				    info_text_view.loadUrl("file:///android_asset/" + topic_data[position].infoFileName);
				}
				
			}
		};
		
		this.topic_list_view.setOnItemClickListener(this.topic_view_listener);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so this is where the list is first filled.
		if (this.now_is_topic_list) {
			clearAllBitmapOfMyMap();
			VSightDataManager data = new VSightDataManager(this);  
			//把信息设置过去
			this.topic_data = data.getAllTopics();
			// changeData does not notify by itself, so notifyDataSetChanged must follow it.
			this.topic_list.changeData(topic_data);
			this.topic_list.notifyDataSetChanged();
		}
    }
	@Override
    protected void onDestroy() {
		clearAllBitmapOfMyMap();
        super.onDestroy();  
    }
    
	/**
	 * Time of the last back press that showed the toast. It starts at 0, so the first press always
	 * shows it.
	 */
	private long exitTime = 0;  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if (keyCode == KeyEvent.KEYCODE_BACK  
	            && event.getAction() == KeyEvent.ACTION_DOWN) {  
	        // Example: a press at t shows the toast; a second press at t+1500 gives 1500, which is
	        // not over 2000, so backToHome runs. A second press at t+2500 shows the toast again
	        // and resets the timer.
	        if ((System.currentTimeMillis() - exitTime) > 2000) {  
	            Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();  
	            exitTime = System.currentTimeMillis();  
	        } else {
	        	BeaconActionManager.backToHome(this);
	        }  
	          
	        // Returning true consumes the back key, so the default handling never finishes the
	        // activity.
	        return true;  
	    } 
	    return super.onKeyDown(keyCode, event);  
    } 
    /**
     * Empties the position-keyed logo map and then asks the VM to collect garbage.
     */
    private void clearAllBitmapOfMyMap() {
        Iterator<Map.Entry<String, Bitmap>> iterator = this.m_bitmap_list.entrySet().iterator();  
        while(iterator.hasNext()) {
        	Map.Entry<String, Bitmap> object = iterator.next();  
            Bitmap bitmap = object.getValue();
            if (bitmap != null && bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        this.m_bitmap_list.clear();
        System.gc();
    }

    /**
     * getItem and getItemId return fixed values, so click handling indexes topic_data by position
     * directly. This relies on onResume giving the adapter the same array it stores in topic_data.
     */
    class TopicAdapter extends BaseAdapter {
    	private TopicInfo[] topics;
    	public TopicAdapter(TopicInfo[] data) {
    		this.topics = data;
    	}
        public void changeData(TopicInfo[] data) {
        	this.topics = data;
        }
		@Override
		public int getCount() {
			// Null data counts as an empty list.
			return (this.topics == null ? 0 : this.topics.length);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused as is; a new one is inflated only when none is
			// offered.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.topic_list_item, null);
			}
			
			TextView tv1 = (TextView)convertView.findViewById(R.id.topic_name);
			tv1.setText(topics[position].Name);
			// The tag holds the position whose logo this view last showed. Example: a view tagged
			// "3" reused for row 10 drops entry "3", then stores the new logo under "10" and
			// retags the view "10".
			String bm_idx = (String)convertView.getTag();
			if (bm_idx != null && !bm_idx.equals("")) {
				Bitmap oldBitmap = m_bitmap_list.remove(bm_idx);
				if(oldBitmap != null && oldBitmap.isRecycled()){
					oldBitmap.recycle();
				}
			}
			ImageView iv1 = (ImageView)convertView.findViewById(R.id.topic_logo);
			// The logo is read by its file name through MyMemManager for every bind, including
			// bitmaps for rows already seen.
			Bitmap logo = MyMemManager.readBitMapByLimit(TopicTabActivity.this, topics[position].logoFileName);
			m_bitmap_list.put(String.valueOf(position), logo);
			convertView.setTag(String.valueOf(position));
			iv1.setImageBitmap(logo);
			
			TextView tv2 = (TextView)convertView.findViewById(R.id.topic_e_name);
			tv2.setText(topics[position].E_name);
			
			TextView tv3 = (TextView)convertView.findViewById(R.id.topic_bref);
			tv3.setText(topics[position].bref_info);
			return convertView;
		}
    }
}
