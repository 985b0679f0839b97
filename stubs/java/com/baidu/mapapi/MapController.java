// Stands in for the map SDK's MapController (com.baidu.mapapi): moves and zooms its MapView.
package com.baidu.mapapi;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.requestLayout();
		map.invalidate();
	}

	/** The stand-in does not animate: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		map.latSpanE6 = latSpanE6;
		map.lonSpanE6 = lonSpanE6;
		map.requestLayout();
		map.invalidate();
	}
}
