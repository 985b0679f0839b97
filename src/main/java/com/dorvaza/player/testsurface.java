/*
 * A GLSurfaceView subclass that adds only the two standard constructors, the second allowing it to
 * be declared in layouts.
 */
package com.dorvaza.player;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class testsurface extends GLSurfaceView {

	public testsurface(Context context) {
		super(context);
	}

	public testsurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
