package com.jalvenor.map;

import android.content.Context;
import android.view.View;

/**
 * Told by ImageNavigateMapManager about taps and navi mode. direction says where the pop view
 * lies from the tapped marker: 0 above and to the right, 1 above and to the left, 2 below and to
 * the right, 3 below and to the left.
 */
public interface onTapOverlayListener {
	/** A marker was tapped; item is its payload. The pop view is placed by the marker after this returns. */
	void onTapOn(Context context, View popView, Object item, int direction);

	/** A pan or zoom changed the side the open pop view has to take. */
	void onTapDirectionChanged(Context context, View popView, Object item, int direction);

	/** A tap on the bare map, or clearCurOverlay(), closed the open item. */
	void onTapOff(Context context, View popView);

	/** The map entered (true) or left (false) navi mode, the overview. */
	void onNaviMapState(boolean is_in_navimap);
}
