/*
 * Maps a platform number to four drawable ids for the background, login logo, header and footer.
 * getSkin builds a new Skin on every call and fills all four fields before returning it.
 */
package com.dorvaza.ui;

import com.dorvaza.pem.R;

/**
 * Drawable ids of one platform's look: platform 1 has its own set, every other platform the "s"
 * set.
 */
public class Skin {
	public int mBaseBackGround;
	public int mLoginLogo;
	public int mBaseHeader;
	public int mBaseFooter;

	/**
	 * Only the value 1 selects the first set. Zero, negative numbers and any other value fall
	 * through to the second set.
	 */
	public static Skin getSkin(int platform) {
		Skin skin = new Skin();
		if (platform == 1) {
			skin.mBaseBackGround = R.drawable.baseframeback;
			skin.mLoginLogo = R.drawable.mainname;
			skin.mBaseHeader = R.drawable.headerback;
			skin.mBaseFooter = R.drawable.footerback;
		} else {
			skin.mBaseBackGround = R.drawable.baseframebacks;
			skin.mLoginLogo = R.drawable.mainnames;
			skin.mBaseHeader = R.drawable.headerbacks;
			skin.mBaseFooter = R.drawable.footerbacks;
		}
		return skin;
	}
}
