// Stands in for the map SDK's ItemizedOverlay (com.baidu.mapapi): items drawn with one marker,
// a tap on a marker reports its index through onTap.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> {
	private final Drawable marker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from createItem; call it after the items change. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int i) {
		return items.get(i);
	}

	protected boolean onTap(int index) {
		return false;
	}

	// The marker's bottom centre sits on the item's point.
	private void place(MapView map, Item item) {
		Point p = map.toPixels(item.getPoint());
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(p.x - w / 2, p.y - h, p.x + w - w / 2, p.y);
	}

	void draw(Canvas canvas, MapView map) {
		for (Item item : items) {
			place(map, item);
			marker.draw(canvas);
		}
	}

	// The topmost (last drawn) marker under the point wins.
	boolean tap(MapView map, int x, int y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			place(map, items.get(i));
			if (marker.getBounds().contains(x, y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
