/*
 * Tracks a bounding box of points given in millionths of a degree, with latitude in the Rect's
 * left and right and longitude in top and bottom. A zero pair marks an unset corner. The first
 * point fills left and top, the second fills right and bottom in sorted order, and later points
 * widen the box. The getters fall back to fixed values while fewer points are known.
 */
package com.dorvaza.map;

import android.graphics.Rect;

public class MyBounds
{
	private Rect mRect = new Rect();

	public void insert(int latE6, int lonE6)
	{
		// Points beyond ±90 degrees of latitude or ±180 degrees of longitude are dropped.
		if ((latE6 < -90000000) || (lonE6 < -180000000) || (latE6 > 90000000) || (lonE6 > 180000000))
		{
			return;
		}
		if ((mRect.left == 0) && (mRect.top == 0))
		{
			mRect.left = latE6;
			mRect.top = lonE6;
		}else if ((mRect.right == 0) && (mRect.bottom == 0))
		{
			if (mRect.left > latE6)
			{
				mRect.right = mRect.left;
				mRect.left = latE6;
			}else
			{
				mRect.right = latE6;
			}
			if (mRect.top > lonE6)
			{
				mRect.bottom = mRect.top;
				mRect.top = lonE6;
			}else
			{
				mRect.bottom = lonE6;
			}
		}else
		{
			// After inserting (30000000,100000000) and then (20000000,110000000), inserting
			// (25000000,120000000) only raises bottom to 120000000, and the latitude span stays
			// 10000000.
			mRect.union(latE6, lonE6);
		}
	}

	public int centerX()
	{
		if ((mRect.left == 0) && (mRect.top == 0)){
			return 28000000;
		}
		if ((mRect.right == 0) && (mRect.bottom == 0)){
			return mRect.left;
		}
		return mRect.centerX();
	}

	public int centerY()
	{
		if ((mRect.left == 0) && (mRect.top == 0)){
			return 104000000;
		}
		if ((mRect.right == 0) && (mRect.bottom == 0)){
			return mRect.top;
		}
		return mRect.centerY();
	}

	public int getLatSpanE6()
	{
		if ((mRect.right == 0) && (mRect.bottom == 0))
		{
			return 50000000;
		}
		return mRect.right - mRect.left;
	}

	public int getLonSpanE6()
	{
		if ((mRect.right == 0) && (mRect.bottom == 0)){
			return 62000000;
		}
		return mRect.bottom - mRect.top;
	}
	public int getLeft(){
		return mRect.left;
	}
	public int getTop(){
		return mRect.top;
	}
	public int getRight(){
		return mRect.right;
	}
	public int getBottom(){
		return mRect.bottom;
	}
}
