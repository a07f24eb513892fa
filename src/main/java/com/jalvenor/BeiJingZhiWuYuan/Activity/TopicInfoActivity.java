/*
 * Shows one topic's page: the title comes from the "name" extra, and when the "info" extra is a
 * non-empty asset path, that file is loaded from the app's assets into a WebView with JavaScript
 * on and links kept inside the view. The back button finishes the activity, and onDestroy detaches
 * and destroys the WebView.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.R;

public class TopicInfoActivity extends Activity {
	private WebView info_text_view;
	private LinearLayout info_text_view_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_topic_info);		
		
		// Requires the launching Intent to carry extras; without any, getExtras returns null and
		// the next line throws.
		Bundle b = this.getIntent().getExtras();
		String name = b.getString("name");
		String infoFileName = b.getString("info");
		
		final TextView title = (TextView)findViewById(R.id.activity_title);
		title.setText(name);
		
		ImageView left_button = (ImageView)findViewById(R.id.activity_topleft_button);
		left_button.setImageResource(R.drawable.back);
		left_button.setVisibility(View.VISIBLE);
		left_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {					
				    case R.id.activity_topleft_button:
				    	finish();
				    	break;
				    
				}
			}
		});
		
		this.info_text_view_layout = (LinearLayout)findViewById(R.id.topic_info_text_layout); 
		this.info_text_view = (WebView)findViewById(R.id.topic_info_text);
		// A missing or empty "info" leaves the WebView blank, and only the title is shown.
		if (infoFileName != null && !infoFileName.equals("")) {
			this.info_text_view.getSettings().setJavaScriptEnabled(true);		    
		    this.info_text_view.setWebViewClient(new WebViewClient() {
	            // Loading the URL here and returning true keeps followed links inside this WebView
	            // instead of handing them to another app.
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                view.loadUrl(url);
	                return true;
	            }
	        });
		    this.info_text_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        this.info_text_view.loadUrl("file:///android_asset/" + infoFileName);
		}
	}	
	@Override
    public void onDestroy() {
		// The WebView is removed from its parent layout before destroy, so it is no longer
		// attached to the window when it is torn down.
		if (this.info_text_view != null) {
			this.info_text_view_layout.removeView(this.info_text_view);  
			this.info_text_view.removeAllViews();  
			this.info_text_view.destroy();
		}
        super.onDestroy();
    }
}
