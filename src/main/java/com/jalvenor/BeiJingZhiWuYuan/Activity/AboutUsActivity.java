/*
 * Builds a fixed screen: it asks for no system title, inflates the layout, fills the layout's own
 * title bar and back button, then writes the version line from the package manager.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.R;

/**
 * Shows the app's version name, as the manifest gives it.
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; asking for one afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_us);

		TextView title = (TextView)findViewById(R.id.activity_title);
		title.setText("关于我们");

		ImageView left_button = (ImageView)findViewById(R.id.activity_topleft_button);
		left_button.setImageResource(R.drawable.back);
		left_button.setVisibility(View.VISIBLE);
		left_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView version = (TextView)findViewById(R.id.more_version);
		try {
			version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version view keeps the text the layout gave it and
			// nothing else is affected.
			e.printStackTrace();
		}
	}
}
