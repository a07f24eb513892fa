/*
 * Builds equal-width columns inside a WaterFallLayout, puts each new item into the column that is
 * currently shortest, and drives a callback through each item's life. A data request is posted to
 * the main loop from the constructor and again whenever a scroll comes within half a screen of the
 * content's end, and the callback answers by calling AppendImages. On every scroll each item's
 * position is checked, and only the items whose state changes get onShowView or onHidleView.
 * mItems and mShown are parallel lists indexed by position.
 */
package com.jalvenor.waterfall;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out views in columns inside a WaterFallLayout. Asks the callback for data at the start and
 * when the scroll view nears its end; items more than a screen off the visible part are hidden
 * (onHidleView) and shown again (onShowView) when they come back.
 */
public class WaterFallManager
{
	public interface WaterFallManagerInterface
	{
		void onGetData(WaterFallManager manager);
		View getView(int position, View convertView);
		void onShowView(int position, View convertView);
		void onHidleView(int position, View convertView);
		void onReleaseView(int position, View convertView);
		void onViewClicked(int position, View convertView);
	}

	private ScrollView mScrollView;
	private WaterFallLayout mLayout;
	private LinearLayout mLoadLayout;
	private int mScreenHeight;
	private WaterFallManagerInterface mCallback;
	private List<LinearLayout> mColumns = new ArrayList<LinearLayout>();
	private List<View> mItems = new ArrayList<View>();
	/**
	 * Holds the last state reported for the item at the same index, so a show or a hide is sent
	 * only on a change.
	 */
	private List<Boolean> mShown = new ArrayList<Boolean>();
	private Handler mHandler = new Handler();
	private boolean mLoading;

	public WaterFallManager(Context context, ScrollView scrollView, WaterFallLayout waterFallLayout,
			LinearLayout loadLayout, int screenHeight, int columns, WaterFallManagerInterface callback)
	{
		mScrollView = scrollView;
		mLayout = waterFallLayout;
		mLoadLayout = loadLayout;
		mScreenHeight = screenHeight;
		mCallback = callback;
		for(int i=0;i<columns;i++)
		{
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			// Width 0 with weight 1 splits the row equally among the columns.
			mLayout.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			mColumns.add(column);
		}
		mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener()
		{
			@Override
			public void onScrollChange(View v, int x, int y, int oldX, int oldY)
			{
				onScrolled(y);
			}
		});
		loadData();
	}

	/** Shows the loading layout and asks for data on the next turn of the main loop. */
	private void loadData()
	{
		// Stays true until the posted request has run, so scrolls in the meantime do not post a
		// second request.
		mLoading = true;
		mLoadLayout.setVisibility(View.VISIBLE);
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mCallback.onGetData(WaterFallManager.this);
				mLoadLayout.setVisibility(View.GONE);
				mLoading = false;
			}
		});
	}

	/** Adds the views of the next count positions, each to the shortest column. */
	public void AppendImages(int count)
	{
		// Before the first layout the width is 0, so the display width is used instead: with 1080
		// px and 3 columns, each item is measured at 360 px.
		int width = mLayout.getWidth() > 0 ? mLayout.getWidth() : mLayout.getResources().getDisplayMetrics().widthPixels;
		int widthSpec = MeasureSpec.makeMeasureSpec(width / mColumns.size(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for(int i=0;i<count;i++)
		{
			// Positions continue across calls: after 20 items the next one is 20, and its click
			// listener keeps that number.
			final int position = mItems.size();
			View view = mCallback.getView(position, null);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mCallback.onViewClicked(position, v);
				}
			});
			LinearLayout shortest = null;
			for(LinearLayout column : mColumns)
			{
				// Each column is measured again at the exact column width and an unbounded height
				// to get its current content height. On equal heights the first column wins,
				// because the test is strict.
				column.measure(widthSpec, heightSpec);
				if(shortest == null || column.getMeasuredHeight() < shortest.getMeasuredHeight())
					shortest = column;
			}
			shortest.addView(view);
			mItems.add(view);
			// New items count as shown, so the next scroll can hide the far ones.
			mShown.add(true);
		}
	}

	private void onScrolled(int y)
	{
		// Example: with a screen of 1000, content of 5000 and a scroll view 1000 high, a request
		// is posted once y reaches 3500.
		if(!mLoading && y + mScrollView.getHeight() >= mScrollView.getChildAt(0).getHeight() - mScreenHeight / 2)
			loadData();
		for(int i=0;i<mItems.size();i++)
		{
			View view = mItems.get(i);
			int top = topInScrollView(view);
			// An item is near when it reaches into the band from one screen above y to two screens
			// below it; with y at 3000 and a screen of 1000, that band is 2000 to 5000.
			boolean near = top + view.getHeight() > y - mScreenHeight && top < y + 2 * mScreenHeight;
			if(near != mShown.get(i))
			{
				mShown.set(i, near);
				if(near)
					mCallback.onShowView(i, view);
				else
					mCallback.onHidleView(i, view);
			}
		}
	}

	private int topInScrollView(View view)
	{
		int top = 0;
		// Adds up the top offset of each ancestor until it reaches the scroll view, so the view
		// must sit inside it.
		for(View v = view; v != mScrollView; v = (View)v.getParent())
			top += v.getTop();
		return top;
	}

	/** Lets the callback release every item. */
	public void Release()
	{
		for(int i=0;i<mItems.size();i++)
			mCallback.onReleaseView(i, mItems.get(i));
	}
}
