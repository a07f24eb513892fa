/*
 * An ImageView that takes the width it is given and a height that follows the drawable's
 * height-to-width ratio.
 */
package com.jalvenor.waterfall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image as wide as its column, its height in the bitmap's proportions. The last proportions
 * are kept while the bitmap is hidden, so the column does not shrink.
 */
public class WaterFallimageView extends ImageView
{
	/**
	 * Stays 0 until a drawable with a positive width is seen; after that the last value is kept
	 * even when the drawable is gone.
	 */
	private float ratio = 0;		//高/宽

	public WaterFallimageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable d = getDrawable();
		// Example: a bitmap 400 wide and 600 high gives 1.5, so a view 540 px wide measures 810 px
		// high.
		if(d != null && d.getIntrinsicWidth() > 0)
			ratio = (float)d.getIntrinsicHeight() / d.getIntrinsicWidth();
		// Until a ratio is known, the normal ImageView measurement applies.
		if(ratio == 0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int)(width * ratio));
	}
}
