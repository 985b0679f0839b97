/*
 * A ProgressBar subclass that only passes its constructor arguments through, so it behaves as
 * ProgressBar with the given style.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The upload progress bar of the image viewer.
 */
public class MyProgress extends ProgressBar {
	public MyProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
