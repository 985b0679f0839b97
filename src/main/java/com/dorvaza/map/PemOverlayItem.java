/*
 * A map overlay item that passes its point and two strings straight to OverlayItem.
 */
package com.dorvaza.map;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;

public class PemOverlayItem extends OverlayItem
{
	public PemOverlayItem(GeoPoint arg0, String arg1, String arg2)
	{
		super(arg0,arg1,arg2);
	}
}
