/*
 * Splits touches between tap detection, the Gallery's own paging and the selected myiv image.
 * onTouchEvent gives every event first to mTapDetector, then to Gallery. The Gallery's gesture
 * handling calls onScroll and onFling, which are redirected while the image is zoomed. The owner
 * supplies FooterOp through setFooterOp. mFooterShown is the only state kept.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * The image viewer's gallery. A single tap shows or hides the footer. While the selected image
 * is zoomed, a drag moves that image instead of changing image, and lifting the finger pulls it
 * back to the edges. A double tap zooms the selected image in or back out.
 */
public class MyGallery extends Gallery {
	/**
	 * Implemented by the owner of the gallery to show or hide its footer.
	 */
	public interface FooterOp {
		void showFooter();

		void dismissFooter();
	}

	private FooterOp mFooterOp;
	// The viewer starts with the footer hidden, so the first tap shows it.
	private boolean mFooterShown = false;
	private GestureDetector mTapDetector;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Without a FooterOp the tap is consumed and mFooterShown stays as it was.
				if (mFooterOp != null) {
					mFooterShown = !mFooterShown;
					if (mFooterShown)
						mFooterOp.showFooter();
					else
						mFooterOp.dismissFooter();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				myiv iv = getSelectedImage();
				if (iv != null)
					iv.onDoubleTapEvent(e);
				return true;
			}
		});
	}

	public void setFooterOp(FooterOp footerOp) {
		mFooterOp = footerOp;
	}

	private myiv getSelectedImage() {
		View v = getSelectedView();
		// Null when nothing is selected or the selected view is not a myiv, so every caller checks
		// for null.
		return v instanceof myiv ? (myiv) v : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees the event before Gallery does, so taps are recognised whatever Gallery
		// returns.
		mTapDetector.onTouchEvent(event);
		boolean r = super.onTouchEvent(event);
		// Checked after Gallery has handled the up, so the image is pulled back once the drag has
		// ended.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			myiv iv = getSelectedImage();
			if (iv != null) {
				iv.toEdg();
				iv.invalidate();
			}
		}
		return r;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		myiv iv = getSelectedImage();
		if (iv != null && iv.isScale())
			return iv.onScroll(e1, e2, distanceX, distanceY);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		myiv iv = getSelectedImage();
		if (iv != null && iv.isScale())
			return true;
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
