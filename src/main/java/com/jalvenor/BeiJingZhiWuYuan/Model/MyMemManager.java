/*
 * Opens the asset twice. The first pass reads only the bounds, the loop picks the sample size, and
 * the second pass decodes with it; any IOException gives null.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes asset pictures for the lists and pagers without letting one big picture take too much
 * memory: the picture is sampled down by powers of two until it fits under MAX_PIXELS.
 */
public class MyMemManager {
	// 512K pixels, 2 MB as ARGB_8888.
	private static final long MAX_PIXELS = 512 * 1024;

	public static Bitmap readBitMapByLimit(Context context, String asset) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			InputStream is = context.getAssets().open(asset);
			BitmapFactory.decodeStream(is, null, opt);
			is.close();
			int sample = 1;
			// Example: 2000 x 1500 is 3,000,000 pixels. Sample 2 leaves 750,000, still too many;
			// sample 4 leaves 187,500, so 4 is used. The long casts keep the product from
			// overflowing int.
			while ((long) opt.outWidth * opt.outHeight / ((long) sample * sample) > MAX_PIXELS) {
				sample *= 2;
			}
			// Fresh options, so inJustDecodeBounds from the first pass is no longer set.
			opt = new BitmapFactory.Options();
			opt.inSampleSize = sample;
			is = context.getAssets().open(asset);
			Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
			is.close();
			return bm;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
