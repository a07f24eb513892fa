/*
 * Tests the sight info screen built from intent extras. The name becomes the title, the image is
 * shown at full screen width with its aspect ratio kept, the voice extra makes the top-right
 * button visible, and the info page loads from the assets. Without image and voice extras, both
 * the picture and the voice button are hidden.
 */
package com.jalvenor.BeiJingZhiWuYuan.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvenor.BeiJingZhiWuYuan.AppTestSupport;
import com.jalvenor.BeiJingZhiWuYuan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SightInfoActivityTest {
	@Before
	public void setUp() {
		AppTestSupport.resetAppState();
	}

	@Test
	public void showsTitlePictureAndPageOfIntent() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SightInfoActivity.class)
				.putExtra("name", "月季园").putExtra("voice", "yuejiyuan.wav")
				.putExtra("image", "sight/yuejiyuan.jpg").putExtra("info", "sight/yuejiyuan.html");
		SightInfoActivity a = Robolectric.buildActivity(SightInfoActivity.class, it).setup().get();
		assertEquals("月季园", ((TextView) a.findViewById(R.id.activity_title)).getText().toString());
		ImageView image = (ImageView) a.findViewById(R.id.sight_image);
		Bitmap bm = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The picture's width is set to the screen width in pixels, not the bitmap's own width.
		int width = a.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, image.getLayoutParams().width);
		// The height is scaled by the same factor and rounded by adding 0.5 before truncating; a
		// 600x400 bitmap on a 1080 px screen gives 400*1.8=720, so 720.5 truncates to 720.
		assertEquals((int) (bm.getHeight() * ((float) width / bm.getWidth()) + 0.5), image.getLayoutParams().height);
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_topright_button).getVisibility());
		assertEquals("file:///android_asset/sight/yuejiyuan.html",
				shadowOf((WebView) a.findViewById(R.id.sight_info_text)).getLastLoadedUrl());
	}

	@Test
	public void noPictureNoVoiceHidesThem() {
		// Only the name is given, so both the image and voice extras are absent.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SightInfoActivity.class).putExtra("name", "北门");
		SightInfoActivity a = Robolectric.buildActivity(SightInfoActivity.class, it).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.sight_image).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.activity_topright_button).getVisibility());
	}
}
