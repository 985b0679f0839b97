/*
 * Downloads the update package in the background while a notification shows its progress, then
 * hands the file to the installer. onStartCommand builds mViews and mNotification, posts the
 * notification and starts DownloadTask with the "url" extra. The task writes PEM_update.apk on a
 * worker thread and reports whole percents. onProgressUpdate edits the shared mViews and posts the
 * same mNotification again under the id R.layout.update. onPostExecute cancels that id, shows a
 * failure toast or opens the installer, and stops the service.
 */
package com.dorvaza.Update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorvaza.pem.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the package named by the "url" extra to external storage, shows the progress in a
 * notification, then opens the package installer on the file and stops itself.
 */
public class UpdateService extends Service {
	/**
	 * Set in onStartCommand and reused by the task callbacks; mNotification holds mViews as its
	 * content view, so changing mViews and notifying again redraws the progress.
	 */
	private NotificationManager mNM;
	private Notification mNotification;
	private RemoteViews mViews;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mViews = new RemoteViews(getPackageName(), R.layout.update);
		mViews.setImageViewResource(R.update_id.ivLogo, R.drawable.logo);
		// Maximum 100 so the whole percents from the task can be set directly.
		mViews.setProgressBar(R.update_id.pbDownload, 100, 0, false);
		mViews.setTextViewText(R.update_id.tvProcess, "0%");
		mNotification = new Notification(R.drawable.logo, "正在下载更新",
				System.currentTimeMillis());
		// An ongoing notification can't be cleared by the user while the download runs.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.contentView = mViews;
		mNotification.contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), 0);
		// R.layout.update doubles as the notification id; onProgressUpdate and onPostExecute must
		// use the same id to replace and cancel this notification.
		mNM.notify(R.layout.update, mNotification);
		new DownloadTask().execute(intent.getStringExtra("url"));
		// If the process is killed, the service is not restarted and the download is not resumed.
		return START_NOT_STICKY;
	}

	private class DownloadTask extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... params) {
			// The name is fixed, so each download overwrites the previous file.
			File file = new File(Environment.getExternalStorageDirectory(),
					"PEM_update.apk");
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0])
						.openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				// This is -1 when the server sends no length; the length > 0 check then posts no
				// progress and the bar stays at 0%.
				int length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int count = 0;
				int read;
				int percent = 0;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					count += read;
					// Only whole-percent steps are posted, so the notification is not redrawn for
					// every buffer.
					if (length > 0 && count * 100L / length > percent) {
						// Multiplying as a long keeps count * 100 from overflowing past about 21
						// MB; e.g. length 200000 and count 12288 give 12288 * 100 / 200000 = 6, so
						// 6% is posted.
						percent = (int) (count * 100L / length);
						publishProgress(percent);
					}
				}
				out.close();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a bad url or no storage, ends as null, which
				// onPostExecute reports with the toast.
				return null;
			}
			return file;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread, so the shared views are only touched there.
			mViews.setProgressBar(R.update_id.pbDownload, 100, values[0], false);
			mViews.setTextViewText(R.update_id.tvProcess, values[0] + "%");
			mNM.notify(R.layout.update, mNotification);
		}

		@Override
		protected void onPostExecute(File result) {
			// The progress notification goes away in both outcomes.
			mNM.cancel(R.layout.update);
			if (result == null) {
				Toast.makeText(UpdateService.this, "下载更新失败", Toast.LENGTH_SHORT).show();
			} else {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(result),
						"application/vnd.android.package-archive");
				// A new task is needed because the activity is started from a Service context, not
				// from an activity.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			}
			// Both outcomes end the service, so one start command runs exactly one download.
			stopSelf();
		}
	}
}
