/*
 * A LinearLayout fixed to horizontal orientation, so the columns that WaterFallManager adds sit
 * side by side.
 */
package com.jalvenor.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The waterfall's container: a horizontal row into which WaterFallManager puts its columns.
 */
public class WaterFallLayout extends LinearLayout
{
	public WaterFallLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
}
