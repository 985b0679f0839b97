// Stands in for the map SDK's MapView (com.baidu.mapapi): no tiles, a plain background with the
// overlays' markers placed around the centre; child views are pinned to a GeoPoint.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6 = 180000000;
	int lonSpanE6 = 360000000;
	private final MapController controller = new MapController(this);
	private final List<ItemizedOverlay<?>> overlays = new ArrayList<ItemizedOverlay<?>>();
	private final Paint paint = new Paint();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<ItemizedOverlay<?>> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLongitudeSpan() {
		return lonSpanE6;
	}

	// Pixels per millionth of a degree: the span fills at most 4/5 of the view, so markers on its
	// edge stay in sight.
	private float scale() {
		return Math.min(getWidth() * 0.8f / Math.max(lonSpanE6, 1000),
				getHeight() * 0.8f / Math.max(latSpanE6, 1000));
	}

	public Point toPixels(GeoPoint p) {
		float s = scale();
		return new Point(Math.round(getWidth() / 2f + (p.getLongitudeE6() - center.getLongitudeE6()) * s),
				Math.round(getHeight() / 2f - (p.getLatitudeE6() - center.getLatitudeE6()) * s));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(232, 228, 216));
		paint.setColor(Color.rgb(200, 196, 184));
		canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
		canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), paint);
		for (ItemizedOverlay<?> o : overlays) {
			o.draw(canvas, this);
		}
	}

	/**
	 * Touches never pan or zoom the map in this stub and every touch is consumed; the SDK's
	 * MapView moves with a drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).tap(this, (int) event.getX(), (int) event.getY())) {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	// A child's bottom centre sits y pixels above its point.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (child.getVisibility() == GONE || lp.point == null) {
				continue;
			}
			Point p = toPixels(lp.point);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			child.layout(p.x - w / 2, p.y - lp.y - h, p.x - w / 2 + w, p.y - lp.y);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int y;

		public LayoutParams(int width, int height, GeoPoint point, int y) {
			super(width, height);
			this.point = point;
			this.y = y;
		}
	}
}
