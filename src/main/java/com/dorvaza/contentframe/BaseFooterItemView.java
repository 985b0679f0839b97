/*
 * Footer item that centres a single ImageView, loaded from the given drawable resource id, inside
 * this LinearLayout; callers reach the image through the public button field.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BaseFooterItemView extends LinearLayout {
	public ImageView button;

	public BaseFooterItemView(Context context, int buttonid){
		super(context);
		button = new ImageView(context);
		button.setImageResource(buttonid);
		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setGravity(Gravity.CENTER);
		this.addView(button, buttonparams);
	}
}
