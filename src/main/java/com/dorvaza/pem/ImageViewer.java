/*
 * Opens ImageViewerView on a list of image files and loads its data once the first layout has
 * finished.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.contentframe.ImageViewerView;

/**
 * Shows the images passed in "fs", starting at "index".
 */
public class ImageViewer extends Activity implements IActivityOperation {
	private ImageViewerView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		// Must be started with extras; "index" reads 0 when absent.
		Bundle b = getIntent().getExtras();
		view = new ImageViewerView(this, "图片浏览", b.getStringArrayList("fs"), b.getInt("index"));
		view.setiActivityOperation(this);
		setContentView(view);
		// loadData reads the header and footer heights, so it waits for the first layout.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so loadData runs once and not on every later layout.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				view.loadData();
			}
		});
	}

	@Override
	public void onBackButton() {
		finish();
	}

	@Override
	public void onHeadButton2() {
	}

	@Override
	public void onFooterButton1() {
	}

	@Override
	public void onFooterButton2() {
	}

	@Override
	public void onFooterButton3() {
	}

	@Override
	public void onFooterButton4() {
	}
}
