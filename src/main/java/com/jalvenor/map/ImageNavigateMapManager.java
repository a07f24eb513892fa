/*
 * Call order matters. buildNavigateMap creates mapView and container, which addOverlayItem, the
 * size setters, setMyPosition, setCenter and setPopView use. A listener is needed before any tap,
 * zoom or navi change, since those call it directly. The shared state is the image centre cx, cy
 * and the level zoom. Drag, pinch, double tap and setCenter change it; changed() clamps it and
 * moves the pop view. onDraw, markerRect and the tap test all convert through the same scale(),
 * and markers keep a fixed screen size at every level.
 */
package com.jalvenor.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The guide map: an image of the garden whose left-up and right-down corners are known points.
 * A point maps linearly between the corners onto the image. The view pans by drag and zooms by
 * pinch or double tap, from level 1 (the whole image fits) to setMaxZoomLevel (level n shows the
 * image n times as large as level 1).
 *
 * Overlay origin codes (setOverlayOriginType, first argument of setMyPositionOverlaySize) say
 * which spot of the marker sits on its point: 0 its centre, 1 its left-top corner, 2 its
 * left-bottom corner, 3 the middle of its bottom edge (the tip of a pin).
 *
 * Navi mode is the overview the map starts in: level 1, each item's marker with a name tag above
 * it (styled by setNaviOverlay*), no "my position". Zooming in or leaveNaviModel() leaves it;
 * setNaviModleByHandle() returns to it, and so does zooming back out to level 1 when
 * setAutoNaviModle(true). Each change is told through onNaviMapState.
 */
public class ImageNavigateMapManager {
	private static Bitmap sharedBitmap;
	private static String sharedName;

	private final Context context;
	private final Bitmap bitmap;
	/**
	 * True when this map decoded its own copy; release recycles only such a copy, never the shared
	 * one.
	 */
	private final boolean ownsBitmap;
	private final GeoPoint lu, rd;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private FrameLayout container;
	private MapView mapView;
	private View popView;
	private onTapOverlayListener listener;
	private OverlayItem curItem, myItem;
	private GeoPoint myPosition;
	private int curDirection;
	private int overlayW = 24, overlayH = 33, originType = 3;
	private int myOrigin, myW = 30, myH = 36;
	private float myTextSize = 20;
	private int myTextColor = Color.RED;
	private int naviW = 45, naviH = 26, naviTextX = 3, naviTextY = 15;
	private float naviTextSize = 12;
	private int naviTextColor = Color.BLACK;
	private int zoom = 1, maxZoom = 10;
	private boolean navi = true, autoNavi = false;
	/** The image point shown at the middle of the view. */
	private float cx, cy;

	/** Decodes the guide image asset once; maps built with useShared take it instead of their own copy. */
	public static void setSharedBitMap(Context context, String asset) {
		if (sharedBitmap == null || !asset.equals(sharedName)) {
			sharedBitmap = decode(context, asset);
			sharedName = asset;
		}
	}

	private static Bitmap decode(Context context, String asset) {
		try {
			InputStream in = context.getAssets().open(asset);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 takes two bytes per pixel instead of four and has no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap b = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return b;
		} catch (Exception e) {
			// An asset that cannot be opened fails the constructor with this exception instead of
			// leaving a null image.
			throw new IllegalStateException("guide image " + asset + " not readable", e);
		}
	}

	public ImageNavigateMapManager(Context context, boolean useShared, String asset, GeoPoint leftUp, GeoPoint rightDown) {
		this.context = context;
		// The shared copy is used only when asked for, already decoded, and decoded from this same
		// asset.
		ownsBitmap = !(useShared && sharedBitmap != null && asset.equals(sharedName));
		bitmap = ownsBitmap ? decode(context, asset) : sharedBitmap;
		lu = leftUp;
		rd = rightDown;
		// Starts centred on the image; changed() clamps the centre once the view has a size.
		cx = bitmap.getWidth() / 2f;
		cy = bitmap.getHeight() / 2f;
	}

	/** Fills the layout with a container holding the map view (and later the pop view above it). */
	public void buildNavigateMap(LinearLayout layout) {
		container = new FrameLayout(context);
		mapView = new MapView(context);
		container.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setPopView(View view) {
		popView = view;
		// Added after the map view, so it draws above it; placePop positions it by translation
		// from the container's top-left.
		container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setTapOverlayListener(onTapOverlayListener l) { listener = l; }

	public void addOverlayItem(OverlayItem item) {
		items.add(item);
		mapView.invalidate();
	}

	public void setOverlaySize(int width, int height) { overlayW = width; overlayH = height; mapView.invalidate(); }

	public void setOverlayOriginType(int type) { originType = type; mapView.invalidate(); }

	public void setNaviOverlaySize(int width, int height) { naviW = width; naviH = height; }

	public void setNaviOverlayTextStyle(float size, int color) { naviTextSize = size; naviTextColor = color; }

	/** Where the name's baseline starts inside the tag. */
	public void setNaviOverlayTextPosition(int x, int y) { naviTextX = x; naviTextY = y; }

	public void setAutoNaviModle(boolean auto) { autoNavi = auto; }

	public void setMaxZoomLevel(int level) { maxZoom = level; }

	public void setMyPositionOverlay(OverlayItem item) { myItem = item; }

	public void setMyPositionOverlaySize(int origin, int width, int height) { myOrigin = origin; myW = width; myH = height; }

	/** Size and colour of the my-position marker's label (its item's title). */
	public void setMyPositionTextStyle(float size, int color) { myTextSize = size; myTextColor = color; }

	public void setMyPosition(GeoPoint p) { myPosition = p; mapView.invalidate(); }

	public void clearMyPosition() { myPosition = null; mapView.invalidate(); }

	public boolean isInMapArea(GeoPoint p) {
		return p.lon >= Math.min(lu.lon, rd.lon) && p.lon <= Math.max(lu.lon, rd.lon)
			&& p.lat >= Math.min(lu.lat, rd.lat) && p.lat <= Math.max(lu.lat, rd.lat);
	}

	public boolean isNaviModleOnNow() { return navi; }

	public void leaveNaviModel() { setNavi(false); }

	/** Back to the overview: level 1, the whole image. */
	public void setNaviModleByHandle() {
		zoom = 1;
		setNavi(true);
		// changed() re-clamps, which at level 1 centres the image on any axis it does not fill.
		changed();
	}

	public void setZoomLevel(int level) { mapView.zoomTo(level, mapView.getWidth() / 2f, mapView.getHeight() / 2f); }

	public void setCenter(GeoPoint p) {
		cx = imageX(p);
		cy = imageY(p);
		changed();
	}

	/** Closes the open item, if any, through onTapOff. */
	public void clearCurOverlay() {
		if (curItem != null) {
			curItem = null;
			listener.onTapOff(context, popView);
		}
	}

	/** Takes the map out of its layout and frees the image unless it is the shared one. */
	public void release() {
		curItem = null;
		items.clear();
		if (container != null) {
			if (container.getParent() != null) ((ViewGroup) container.getParent()).removeView(container);
			container.removeAllViews();
		}
		// Recycled only when owned; the shared image may still be drawn by other maps.
		if (ownsBitmap) bitmap.recycle();
	}

	private void setNavi(boolean on) {
		navi = on;
		listener.onNaviMapState(on);
		mapView.invalidate();
	}

	/**
	 * Linear between the corners. Example: with lu.lon 1000000, rd.lon 1010000 and a 2000 px wide
	 * image, lon 1002500 is a quarter across, so x is 500.
	 */
	private float imageX(GeoPoint p) { return (float) (p.lon - lu.lon) / (rd.lon - lu.lon) * bitmap.getWidth(); }

	private float imageY(GeoPoint p) { return (float) (p.lat - lu.lat) / (rd.lat - lu.lat) * bitmap.getHeight(); }

	/**
	 * Example: a 1080 x 1920 view over a 2000 x 3000 image fits at min(0.54, 0.64) = 0.54; level 3
	 * makes it 1.62 screen pixels per image pixel.
	 */
	private float scale() { return Math.min((float) mapView.getWidth() / bitmap.getWidth(), (float) mapView.getHeight() / bitmap.getHeight()) * zoom; }

	/**
	 * The image point cx sits at the view's horizontal middle; other points are offset by their
	 * image distance times the scale.
	 */
	private float screenX(GeoPoint p) { return mapView.getWidth() / 2f + (imageX(p) - cx) * scale(); }

	private float screenY(GeoPoint p) { return mapView.getHeight() / 2f + (imageY(p) - cy) * scale(); }

	/** The screen rectangle of a marker of the given size at p, placed by the origin code. */
	private Rect markerRect(GeoPoint p, int w, int h, int origin) {
		int x = Math.round(screenX(p)), y = Math.round(screenY(p));
		int left = origin == 1 || origin == 2 ? x : x - w / 2;
		// Any code other than 0, 1 or 2 places the marker like 3. Example, code 3, 24 x 33 at
		// (100, 200): left 88, top 167, right 112, bottom 200.
		int top = origin == 0 ? y - h / 2 : origin == 1 ? y : y - h;
		return new Rect(left, top, left + w, top + h);
	}

	/** Keeps the view inside the image (centred on an axis the image does not fill), then follows with the pop view. */
	private void changed() {
		// Before layout the width is 0 and scale() would be 0, so clamping waits for
		// onSizeChanged, which calls changed() again.
		if (mapView.getWidth() > 0) {
			cx = clamp(cx, bitmap.getWidth(), mapView.getWidth());
			cy = clamp(cy, bitmap.getHeight(), mapView.getHeight());
			placePop();
		}
		mapView.invalidate();
	}

	private float clamp(float c, int imageSize, int viewSize) {
		float half = viewSize / 2f / scale();
		// Example: a view 1080 wide at scale 1.08 shows 1000 image pixels, half 500, so cx stays
		// in 500..1500 of a 2000 px image. At 0.54 the view spans the whole 2000 and cx is 1000.
		return imageSize <= 2 * half ? imageSize / 2f : Math.max(half, Math.min(imageSize - half, c));
	}

	private int direction() {
		Rect r = markerRect(curItem.point, overlayW, overlayH, originType);
		// Codes: 0 above and right, 1 above and left, 2 below and right, 3 below and left. Above
		// when the pop fits between the marker's top and the view's top; right when it fits to the
		// right of the marker's centre.
		boolean up = r.top >= popView.getMeasuredHeight();
		boolean right = r.centerX() + popView.getMeasuredWidth() <= mapView.getWidth();
		return (up ? 0 : 2) + (right ? 0 : 1);
	}

	private void tapOn(OverlayItem item) {
		curItem = item;
		// The direction is worked out before onTapOn so the listener can lay out the pop for it.
		// placePop then moves the pop, and tells onTapDirectionChanged if the laid-out size
		// changed the side.
		curDirection = direction();
		listener.onTapOn(context, popView, item.payload, curDirection);
		placePop();
	}

	/** Puts the pop view by the open item's marker, on the side where it fits. */
	private void placePop() {
		if (curItem == null) return;
		int dir = direction();
		// placePop runs on every change of view, so a pan can move the pop to another side; the
		// listener hears only real changes.
		if (dir != curDirection) {
			curDirection = dir;
			listener.onTapDirectionChanged(context, popView, curItem.payload, dir);
		}
		Rect r = markerRect(curItem.point, overlayW, overlayH, originType);
		// Even codes start the pop at the marker's centre, odd ones end it there.
		popView.setTranslationX(dir % 2 == 0 ? r.centerX() : r.centerX() - popView.getMeasuredWidth());
		// Codes 0 and 1 put the pop's bottom on the marker's top; 2 and 3 put its top on the
		// marker's bottom.
		popView.setTranslationY(dir < 2 ? r.top - popView.getMeasuredHeight() : r.bottom);
	}

	private class MapView extends View {
		private final GestureDetector gestures;
		private final ScaleGestureDetector pinch;
		private final Matrix matrix = new Matrix();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		/**
		 * Product of the scale factors over one pinch, applied once at its end. Example: level 2
		 * with fingers spread 1.8 times gives round(3.6) = 4.
		 */
		private float pinchFactor;

		MapView(Context context) {
			super(context);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) { return true; }

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					// The scroll distances are previous minus current position, so a drag to the
					// left moves cx right and the image follows the finger. Dividing by the scale
					// turns screen pixels into image pixels.
					cx += dx / scale();
					cy += dy / scale();
					changed();
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					tap(e.getX(), e.getY());
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					zoomTo(zoom + 1, e.getX(), e.getY());
					return true;
				}
			});
			pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector d) { pinchFactor = 1; return true; }

				@Override
				public boolean onScale(ScaleGestureDetector d) { pinchFactor *= d.getScaleFactor(); return true; }

				@Override
				public void onScaleEnd(ScaleGestureDetector d) { zoomTo(Math.round(zoom * pinchFactor), d.getFocusX(), d.getFocusY()); }
			});
		}

		/** Zooms keeping the image point under (fx, fy) in place; leaves or re-enters navi mode as the level asks. */
		void zoomTo(int level, float fx, float fy) {
			level = Math.max(1, Math.min(maxZoom, level));
			if (getWidth() > 0) {
				float s = scale();
				// Keeps the image point under the focus fixed. With d the focus's offset from the
				// middle, that point is cx + d/s before and must be cx' + d/s' after, where s' = s
				// * level / zoom. Example: s 0.5, level 1 to 2, d 200: cx grows by 200 * (2 - 1) =
				// 200, and the point stays cx + 400.
				cx += (fx - getWidth() / 2f) * (1 / s - 1 / (s * level / zoom));
				cy += (fy - getHeight() / 2f) * (1 / s - 1 / (s * level / zoom));
			}
			zoom = level;
			// Leaving navi mode needs only a level above 1; coming back needs level 1 with
			// autoNavi set.
			if (zoom > 1 && navi) setNavi(false);
			else if (zoom == 1 && autoNavi && !navi) setNavi(true);
			changed();
		}

		/** Opens the tapped marker nearest to the tap, or closes the open one on a tap elsewhere. */
		private void tap(float x, float y) {
			OverlayItem hit = null;
			float best = Float.MAX_VALUE;
			for (OverlayItem it : items) {
				// Only the marker rectangle counts, not the name tag; among overlapping markers,
				// the one whose point is nearest the tap wins.
				if (markerRect(it.point, overlayW, overlayH, originType).contains((int) x, (int) y)) {
					float d = (float) Math.hypot(screenX(it.point) - x, screenY(it.point) - y);
					if (d < best) {
						best = d;
						hit = it;
					}
				}
			}
			if (hit != null) tapOn(hit);
			else clearCurOverlay();
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Both detectors see every event, and returning true keeps the event stream coming to
			// this view.
			pinch.onTouchEvent(e);
			gestures.onTouchEvent(e);
			return true;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			changed();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float s = scale();
			matrix.setScale(s, s);
			matrix.postTranslate(getWidth() / 2f - cx * s, getHeight() / 2f - cy * s);
			canvas.drawBitmap(bitmap, matrix, paint);
			for (OverlayItem it : items) {
				Rect r = markerRect(it.point, overlayW, overlayH, originType);
				// Bounds are set before each draw, so items may share one Drawable and markers
				// keep their size at every zoom.
				it.marker.setBounds(r);
				it.marker.draw(canvas);
				if (navi) drawNameTag(canvas, it.title, r);
			}
			if (!navi && myPosition != null && myItem != null) {
				Rect r = markerRect(myPosition, myW, myH, myOrigin);
				myItem.marker.setBounds(r);
				myItem.marker.draw(canvas);
				paint.setColor(myTextColor);
				paint.setTextSize(myTextSize);
				canvas.drawText(myItem.title, r.right, r.centerY(), paint);
			}
		}

		/** The navi-mode tag: the name on a light box above the marker, widened for long names. */
		private void drawNameTag(Canvas canvas, String name, Rect marker) {
			paint.setTextSize(naviTextSize);
			// Example: a name 60 px wide with naviTextX 3 needs 66, more than the default 45, so
			// the tag is 66 wide.
			float w = Math.max(naviW, paint.measureText(name) + 2 * naviTextX);
			RectF tag = new RectF(marker.centerX() - w / 2, marker.top - naviH, marker.centerX() + w / 2, marker.top);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xE0FFFFFF);
			canvas.drawRoundRect(tag, 4, 4, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			canvas.drawRoundRect(tag, 4, 4, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(naviTextColor);
			canvas.drawText(name, tag.left + naviTextX, tag.top + naviTextY, paint);
		}
	}
}
