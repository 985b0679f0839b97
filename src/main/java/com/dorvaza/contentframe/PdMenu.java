/*
 * A PopupWindow subclass whose only member is a constructor passing the context through.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * The pop-up menu each frame view builds. Nothing fills or shows it yet.
 */
public class PdMenu extends PopupWindow {
	public PdMenu(Context context) {
		super(context);
	}
}
