/*
 * Static helpers used across screens: flag parsing, the device id, toasts, point distance, marker
 * layering, sampled image decoding and reading images cached by ImageQueueDownLoader through its
 * file naming.
 */
package com.dorvaza.contentframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvaza.network.ImageQueueDownLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class PEMHelper {
	/**
	 * "true" and "1" are true; anything else, null too, is false.
	 */
	public static boolean getBoolean(String s) {
		return "true".equals(s) || "1".equals(s);
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission.
		return tm.getDeviceId();
	}

	public static void showMessage(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static double getLength(float x1, float y1, float x2, float y2) {
		// Plain Euclidean distance; (0,0) to (3,4) gives 5.
		return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * Lays the marker over the image the view shows now.
	 */
	public static void addToImageView(ImageView iv, Drawable marker) {
		// The current drawable is drawn first and the marker on top; calling this again nests the
		// previous LayerDrawable as the bottom layer.
		Drawable[] layers = { iv.getDrawable(), marker };
		iv.setImageDrawable(new LayerDrawable(layers));
	}

	/**
	 * Decodes the file sampled down by the largest whole factor that keeps it at least width
	 * wide (or whole if it is narrower).
	 */
	public static Bitmap creatSampleImage(String path, int width) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// With outWidth 1000 and width 300 this gives 3, and 1000 / 3 = 333 stays at least 300; an
		// unreadable file leaves outWidth negative, so the factor falls back to 1.
		opts.inSampleSize = Math.max(1, opts.outWidth / width);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * The image that ImageQueueDownLoader saved for url, or null when it has none.
	 */
	public static InputStream getTempData(String url) {
		File f = ImageQueueDownLoader.getFile(url);
		// Checked first so a missing file gives null instead of an exception.
		if (!f.exists())
			return null;
		try {
			return new FileInputStream(f);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
