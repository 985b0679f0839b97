/*
 * Serves queued image downloads on one consumer thread. Any thread calls push; the thread running
 * run takes tasks in FIFO order. The caller must start run on its own thread, and interrupting it
 * while it waits ends the loop. getFile fixes the cache path that is shared with readers.
 */
package com.dorvaza.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads queued image urls one by one on its own thread. Each image is saved under the temp
 * directory by the MD5 of its url, where PEMHelper.getTempData finds it, and its Bitmap goes to
 * the pushing handler as message what 1, with the url in its data under "url".
 */
public class ImageQueueDownLoader implements Runnable {
	/**
	 * Has no capacity bound, so offer in push never refuses a task.
	 */
	private LinkedBlockingQueue<Task> mQueue = new LinkedBlockingQueue<Task>();

	private static class Task {
		String url;
		Handler handler;

		Task(String url, Handler handler) {
			this.url = url;
			this.handler = handler;
		}
	}

	public static File getFile(String url) {
		// "pem" followed by the 32 hex characters of the url's MD5, so the same url always maps to
		// the same file.
		return new File(System.getProperty("java.io.tmpdir"), "pem" + MD5.encode(url));
	}

	public void push(String url, Handler handler) {
		mQueue.offer(new Task(url, handler));
	}

	@Override
	public void run() {
		while (true) {
			Task t;
			try {
				// Blocks until a task arrives; an interrupt while waiting is the only way out of
				// the loop.
				t = mQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			byte[] data = download(t.url);
			// A failed download is skipped silently; its handler gets no message.
			if (data == null)
				continue;
			// Only data that decodes as an image is kept, so a cached file is always an image.
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm == null)
				continue;
			// A failed write only loses the cache file; the bitmap is still sent.
			try {
				FileOutputStream out = new FileOutputStream(getFile(t.url));
				out.write(data);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The message is addressed to the task's handler, so it is handled on that handler's
			// thread.
			Message m = t.handler.obtainMessage(1, bm);
			m.getData().putString("url", t.url);
			m.sendToTarget();
		}
	}

	private byte[] download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				// Any status other than 200 counts as a failure.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				in.close();
				return out.toByteArray();
			} finally {
				// Runs on every path, including the non-200 return.
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
