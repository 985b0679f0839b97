/*
 * Shows the snapshots and recordings in a grid and takes photos into /PEM/. onCreate sizes the
 * grid, onResume reloads it, and the photo button hands a file path to the camera app.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.contentframe.SnapShotGridView;

import java.io.File;

/**
 * Snapshots screen: shows the images and recordings of /PEM/ and takes photos into it.
 */
public class ImageGrid extends Activity implements IActivityOperation {
	private SnapShotGridView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		int cols = getCols();
		// Cell width is the screen width split over the columns: 480px at density 1.5 gives 4
		// columns of 120px.
		view = new SnapShotGridView(this, "录像与截图", cols, getResources().getDisplayMetrics().widthPixels / cols);
		view.setiActivityOperation(this);
		setContentView(view);
	}

	/**
	 * One column per 80dp of screen width, at least one.
	 */
	private int getCols() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The floor of 1 keeps the cell-width division in onCreate from dividing by zero.
		return Math.max(1, (int) (dm.widthPixels / (80 * dm.density)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A photo taken or a file deleted elsewhere shows when the screen comes back.
		view.getImages();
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

	/**
	 * The photo button: the camera app writes the picture into /PEM/.
	 */
	@Override
	public void onFooterButton2() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PEM/");
		// Created first so the camera app has a folder to write into.
		dir.mkdirs();
		// Named by the current time in milliseconds, so each photo gets its own file.
		File f = new File(dir, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		// The result isn't handled here; the new photo appears through the reload in onResume.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onFooterButton3() {
	}

	@Override
	public void onFooterButton4() {
	}
}
