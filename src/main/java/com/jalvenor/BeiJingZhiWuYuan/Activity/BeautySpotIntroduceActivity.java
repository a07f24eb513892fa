/*
 * Shows one bundled HTML page in a WebView under the shared top bar. The back button finishes the
 * activity, and onDestroy takes the WebView down before the activity goes.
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

/**
 * Shows the garden's introduction page (an asset) under the title 景区概况.
 */
public class BeautySpotIntroduceActivity extends Activity {
	/**
	 * Both are set in onCreate and used again only by onDestroy, which needs the parent layout to
	 * detach the WebView.
	 */
	private WebView info_text_view = null;
	private LinearLayout info_text_view_layout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acitivity_beauty_spot_introduce);

		TextView title = (TextView)findViewById(R.id.activity_title);
		title.setText("景区概况");

		ImageView left_button = (ImageView)findViewById(R.id.activity_topleft_button);
		left_button.setImageResource(R.drawable.back);
		left_button.setVisibility(View.VISIBLE);
		left_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		info_text_view_layout = (LinearLayout)findViewById(R.id.sight_info_text_layout);
		info_text_view = (WebView)findViewById(R.id.topic_info_text);
		info_text_view.getSettings().setJavaScriptEnabled(true);
		info_text_view.setWebViewClient(new WebViewClient() {
			// Loading the URL in this same view and returning true keeps every followed link
			// inside this WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		info_text_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The android_asset scheme reads from the app's assets folder, so the page itself comes
		// with the app and not from the network.
		info_text_view.loadUrl("file:///android_asset/introduction.html");
	}

	@Override
	public void onDestroy() {
		// The order matters: the WebView leaves the view tree and drops its children before
		// destroy(), and all of this runs before super.onDestroy().
		info_text_view_layout.removeView(info_text_view);
		info_text_view.removeAllViews();
		info_text_view.destroy();
		super.onDestroy();
	}
}
