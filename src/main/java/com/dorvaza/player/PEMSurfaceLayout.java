/*
 * Hosts a SurfaceView inflated from a layout and draws raw RGB_565 video frames onto it, scaled
 * and centred by a matrix. setRect sizes the backing bitmap to the frame, and the surface
 * callbacks record the surface size; both feed createMatrix. updateImage then copies each frame
 * buffer into the bitmap and paints it. A capture request only stores a path and sets a flag, and
 * the next updateImage writes that frame as a JPEG. Surface lifecycle events are forwarded to the
 * callback given by setCallback, which must be set before the surface is created.
 */
package com.dorvaza.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvaza.pem.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class PEMSurfaceLayout extends LinearLayout implements
		SurfaceHolder.Callback {
	private SurfaceView mSurfaceView;
	/**
	 * Set by either capture method and cleared by updateImage once the next frame has been saved.
	 */
	private boolean iscapture = false;
	private Bitmap mBitmap;
	private int bitmapWidth, bitmapHeight, surfaceWidth, surfaceHeight;
	/**
	 * When true, frames are scaled to fit the surface; when false, they are drawn at native size
	 * unless the surface is smaller than the frame.
	 */
	private boolean isfull = true;
	private Paint mPaint;
	private float scale;
	private Matrix mMatrix;
	/**
	 * Stored filtering preference, reapplied by setRect after createMatrix so that it overrides
	 * the mode-based setting.
	 */
	private boolean isAnti_alies = true;
	private SurfaceHolder holder;
	private SurfaceHolder.Callback callback;
	private File root;
	private String filepath;

	public PEMSurfaceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.surfacelayout, this, true);
		mSurfaceView = (SurfaceView) this.findViewById(R.id.npmsurface);
		holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		holder.setKeepScreenOn(true);
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}

	public PEMSurfaceLayout(Context context) {
		this(context, null);
	}

	/**
	 * setRect must already have created mBitmap, and the buffer must hold at least
	 * bitmapWidth*bitmapHeight*2 bytes in RGB_565 order, e.g. 614400 bytes for 640x480.
	 */
	public void updateImage(byte[] bvideodata) {
		mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bvideodata, 0,
				bvideodata.length));
		Bitmap bm = mBitmap;
		// The copy uses an identity matrix, so the saved JPEG holds this frame at native size
		// rather than as scaled on screen.
		if (iscapture) {
			Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bitmapWidth,
					bitmapHeight, new Matrix(), true);
			_capture(bitmap);
			iscapture = false;
		}
		// lockCanvas returns null when the surface is not ready; the frame is then not drawn, but
		// a pending capture has already been written.
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			// The black fill clears the bars left around a frame that does not cover the whole
			// surface.
			canvas.drawRGB(0, 0, 0);
			canvas.drawBitmap(bm, mMatrix, mPaint);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public SurfaceHolder getHolder() {
		return holder;
	}

	/**
	 * Writes at JPEG quality 100; an IOException is only printed, and updateImage clears the flag
	 * either way, so a failed save is not retried.
	 */
	private void _capture(Bitmap b) {
		File file = new File(filepath);
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the path from external storage, a PEM folder and the current time. The file appears
	 * only when the next frame arrives, so the toast names a path that may not exist yet.
	 */
	public void capture()// 默认位置
	{
		Calendar c = Calendar.getInstance();
		String format = "yyyyMMddkkmmss";
		root = Environment.getExternalStorageDirectory();
		File filedir = new File(root.getAbsolutePath() + "/PEM/");
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
		filepath = filedir.getAbsolutePath() + "/"
				+ DateFormat.format(format, c) + ".jpg";
		iscapture = true;

		Toast.makeText(getContext(), "截图保存在" + filepath, Toast.LENGTH_LONG)
				.show();

	}

	/**
	 * The caller supplies the full path; unlike the default variant, no folder is created and no
	 * toast is shown.
	 */
	public void capture(String path)// 指定路径
	{
		filepath = path;
		iscapture = true;
	}

	public boolean isCaptruing() {
		return iscapture;
	}

	/**
	 * Only records the size here; the matrix is built in surfaceChanged, which the system calls
	 * after creation.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Rect sr = holder.getSurfaceFrame();
		surfaceWidth = sr.width();
		surfaceHeight = sr.height();
		callback.surfaceCreated(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Rect sr = holder.getSurfaceFrame();
		surfaceWidth = sr.width();
		surfaceHeight = sr.height();
		// Rebuilt on every size change so the frame stays centred for the new surface.
		createMatrix();
		callback.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		callback.surfaceDestroyed(holder);
	}

	public void setCallback(SurfaceHolder.Callback callback) {
		this.callback = callback;
	}

	/**
	 * Zero sizes are ignored, and an unchanged size keeps the current bitmap, so calling this
	 * before every frame is cheap. A new size allocates an RGB_565 bitmap at two bytes per pixel.
	 */
	public void setRect(int width, int height) {
		if (width == 0 || height == 0)
			return;
		if (bitmapWidth != width || bitmapHeight != height) {
			bitmapWidth = width;
			bitmapHeight = height;

			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

			createMatrix();

			setAnti_alies(isAnti_alies);
		}
	}

	/**
	 * Filtering is turned on only for frames narrower than 700 pixels; otherwise the paint is
	 * reset to defaults, which also turns filtering off.
	 */
	private void setAnti_alies(boolean anti) {
		if (mPaint == null)
			mPaint = new Paint();
		if (anti && bitmapWidth < 700) {
			mPaint.setFilterBitmap(true);
		} else
			mPaint.reset();
	}

	/**
	 * Scales first and then translates, so the offsets are computed from the already scaled size.
	 */
	private void createMatrix() {
		if (mMatrix == null)
			mMatrix = new Matrix();
		else
			mMatrix.reset();
		// A surface smaller than the frame forces fit mode, and isfull stays true after that.
		if (surfaceHeight < bitmapHeight || surfaceWidth < bitmapWidth) {
			isfull = true;
		}
		if (isfull) {
			// Compares aspect ratios by cross-multiplying. With a 1920x1080 surface and a 640x480
			// frame, 1920*480 > 640*1080, so the height limits the fit and scale is 1080/480 =
			// 2.25.
			if (surfaceWidth * bitmapHeight > bitmapWidth * surfaceHeight) {// 以高完全显示
				scale = surfaceHeight / (float) bitmapHeight;
			} else {// 以宽完全显示
				scale = surfaceWidth / (float) bitmapWidth;
			}
			setAnti_alies(true);
		} else {
			scale = 1f;
			setAnti_alies(false);
		}
		// Continuing the example, the width 640*2.25 = 1440 leaves (1920-1440)/2 = 240 on each
		// side, and distanceY is 0.
		float distanceX = (surfaceWidth - bitmapWidth * scale) * 0.5f;
		float distanceY = (surfaceHeight - bitmapHeight * scale) * 0.5f;
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(distanceX, distanceY);

	}

	/**
	 * Returns the resulting mode, which stays true if createMatrix forces fit mode for a surface
	 * smaller than the frame.
	 */
	public boolean switchFullScreen() {
		if (isfull) {
			isfull = false;
			createMatrix();
		} else {
			isfull = true;
			createMatrix();
		}
		return isfull;
	}

	/**
	 * Paints the surface black once, and only when the surface is valid.
	 */
	public void cleanScreen() {
		if (holder.getSurface().isValid()) {
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				int tempCount = canvas.getSaveCount();
				canvas.save();
				canvas.drawRGB(0, 0, 0);
				canvas.restoreToCount(tempCount);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
