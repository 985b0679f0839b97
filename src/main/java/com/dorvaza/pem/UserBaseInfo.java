/*
 * Keeps the app-wide state for the logged-in session: the user's login details, the module tree
 * with its built-in tool entries and favourites, the network loader and the image downloader. It
 * also merges pushed messages into a stored list. onCreate loads the login details and modules
 * from PEMPreferences and then builds the NetOperationLoader from the user's address. Favourite
 * and module changes are written back to PEMPreferences as they happen. Push messages arrive from
 * PushMessageService, either through the registered receiver or through getNewMessage.
 * addNewMessage dedupes and sorts them, saves them per user and server, and then broadcasts an
 * update and posts a notification.
 */
package com.dorvaza.pem;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dorvaza.Update.UpdateDialog;
import com.dorvaza.contentframe.PEMHelper;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.entity.MessageDataEntity;
import com.dorvaza.entity.MessageDevEntity;
import com.dorvaza.entity.UpdateEntity;
import com.dorvaza.message.IPushMessageBinder;
import com.dorvaza.message.PushMessageItem;
import com.dorvaza.message.PushMessageService;
import com.dorvaza.network.APICaller;
import com.dorvaza.network.INetOperation;
import com.dorvaza.network.ImageQueueDownLoader;
import com.dorvaza.network.NetOperationLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class UserBaseInfo extends Application {
	private ServiceConnection serviceConnection;
	private IPushMessageBinder binder;
	private PushMessageBroadcastReciver reciver;
	/**
	 * Reverses the natural order of sendtime, so for sendtimes a < b item b sorts first and the
	 * stored list runs from the largest sendtime down.
	 */
	private Comparator<PushMessageItem> pmComparator = new Comparator<PushMessageItem>() {

		@Override
		public int compare(PushMessageItem object1, PushMessageItem object2) {
			return object2.sendtime.compareTo(object1.sendtime);
		}
	};

	public DirInfo search;
	public int index;
	public boolean isTest = false;
	public DirInfo playList;
	public NetOperationLoader mNetOperationLoader;
	public ImageQueueDownLoader imageDownLoader;
	public UserLoginInfo userInfo;
	/**
	 * Ids of the built-in tool entries that creatTools inserts into modules and lists in
	 * skipModule; FAVOURITE is also the key looked up by the favourite methods.
	 */
	public static final String MAP = "zSKM000_map";
	public static final String FAVOURITE = "zSKM001_favourite";
	public static final String SNAPSHOT = "zSKM002_snapShot";
	public static final String MESSAGE = "zSKM003_message";
	public static final String SETTING = "zSKM004_setting";
	public static final String ABOUT = "zSKM005_about";
	public static final String SEARCH = "search";
	private Class<?> loginCaller;
	private Class<?> playCaller;
	private DirInfo modules;

	/**
	 * Turns the JSON extra of a PUSH_MESSAGE_ACTION broadcast into items and keeps only those with
	 * messagetype 1 before merging them.
	 */
	private class PushMessageBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<PushMessageItem> msnew = PushMessageItem
					.FromJson(intent
							.getStringExtra(PushMessageItem.class.toString()));
			Iterator<PushMessageItem> iterator = msnew.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().messagetype != 1) {
					iterator.remove();
				}
			}
			UserBaseInfo.this.addNewMessage(msnew);
		}
	}

	private void addNewMessage(ArrayList<PushMessageItem> msnew) {
		PEMPreferences preferences = PEMPreferences.getInstence(this);
		String tag = userInfo.getUrl();
		tag += userInfo.getName();
		ArrayList<PushMessageItem> msold = PushMessageItem.FromJson(preferences.getMessageList(tag));
		Iterator<PushMessageItem> iterator = msnew.iterator();
		while (iterator.hasNext()) {
			if (msold.contains(iterator.next())) {
				iterator.remove();
			}
		}
		// addAll returns true only when at least one new item survived the dedupe, so nothing is
		// saved, broadcast or notified for an all-duplicate batch, and the notification count is
		// the number of truly new items.
		if (msold.addAll(msnew)) {
			Collections.sort(msold, pmComparator);
			preferences.setMessageList(tag,
					PushMessageItem.toJsonObject(msold).toString());
			notifiMessageUpdated();
			showNotification(msnew.size());
		}
	}

	/**
	 * Tells other components that the stored message list changed so they can reload it.
	 */
	private void notifiMessageUpdated() {
		Intent intent = new Intent(PushMessageService.PUSH_MESSAGE_UPDATED);
		sendBroadcast(intent);
	}

	/**
	 * Uses the bound service when the connection is up; while binder is null it queries the device
	 * registration and then the message data directly with the IMEI, merging only when both calls
	 * report errno 0 and messages exist.
	 */
	public void getNewMessage() {
		if (binder != null) {
			binder.getNewMessage();
		} else {
			String devt = PEMHelper.getIMEI(this);
			MessageDevEntity mde = PushMessageService._GetMessageDev(
					mNetOperationLoader, devt);
			if (mde.errno == 0) {
				MessageDataEntity mdatae = PushMessageService._GetMessageData(
						mNetOperationLoader, devt);
				if (mdatae.errno == 0 && mdatae.msgs.size() > 0) {
					addNewMessage(mdatae.msgs);
				}
			}
		}
	}

	/**
	 * Does nothing unless push messages are enabled in preferences; the receiver is registered
	 * before binding, so broadcasts sent once the service starts are caught, and
	 * onServiceConnected hands the service this app's network loader.
	 */
	public void startPushMessageService() {
		if (PEMPreferences.getInstence(this).getPushMessage()) {
			reciver = new PushMessageBroadcastReciver();
			registerReceiver(reciver, new IntentFilter(
					PushMessageService.PUSH_MESSAGE_ACTION));
			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					binder = (IPushMessageBinder) service;
					binder.setHttpExe(mNetOperationLoader);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					binder = null;
				}
			};
			bindService(new Intent(this, PushMessageService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Each step is guarded by a null check and everything is nulled afterwards, so a repeated call
	 * or a call without a prior start unregisters and unbinds nothing.
	 */
	public void stopPushMessageService() {
		if (reciver != null) {
			unregisterReceiver(reciver);
		}
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
		binder = null;
		reciver = null;
		serviceConnection = null;
	}

	/**
	 * Posting under the fixed id R.string.apnname replaces any earlier notification of this kind
	 * instead of stacking; AUTO_CANCEL removes it when tapped and ONLY_ALERT_ONCE keeps updates
	 * from alerting again.
	 */
	private void showNotification(int msgNum) {
		// 创建一个NotificationManager的引用
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.logo, "你有新消息",
				System.currentTimeMillis());
		notification.number = msgNum;
		notification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONLY_ALERT_ONCE;
		notification.tickerText = "来自PEM的消息";
		notification.defaults = Notification.DEFAULT_ALL;

		Intent appIntent = new Intent(this, MessageListActivity.class);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				appIntent, 0);

		notification.setLatestEventInfo(this, "PEM", "你有" + msgNum + "条新消息",
				contentIntent);
		mNM.notify(R.string.apnname, notification);
	}

	/**
	 * The Handler is created with the default constructor, so it runs on the calling thread's
	 * Looper; the dialog appears only when the server's code exceeds the installed versionCode,
	 * for example 12 against 11 shows it and 11 against 11 does not.
	 */
	public void checkUpdate(final Context context) {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				UpdateEntity entity = (UpdateEntity) msg.obj;
				try {
					int versionCode = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionCode;
					if (entity.code > versionCode) {
						new UpdateDialog(context, entity.note,
								String.valueOf(entity.code), entity.url).show();
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		};
		Message update = Message.obtain(handler, INetOperation.UPDATE);
		update.obj = new UpdateEntity();
		APICaller caller = new APICaller(mNetOperationLoader);
		caller.execute(update);
	}

	public DirInfo getModules() {
		return modules;
	}

	/**
	 * Keeps the in-memory tree and the stored copy in step.
	 */
	public void setModules(DirInfo modules) {
		this.modules = modules;
		PEMPreferences preferences = PEMPreferences.getInstence(this);
		preferences.setModules(modules);

	}

	@Override
	public void onCreate() {
		// The user info must be loaded before the NetOperationLoader is built, because the loader
		// is created from the user's url.
		super.onCreate();
		imageDownLoader = new ImageQueueDownLoader();
		new Thread(imageDownLoader).start();
		search = new DirInfo();
		PEMPreferences preferences = PEMPreferences.getInstence(this);
		userInfo = preferences.getUserLoginInfo();
		modules = preferences.getModules();
		mNetOperationLoader = new NetOperationLoader(userInfo.getUrl());
		loginCaller = preferences.getLogCaller();
		playCaller = preferences.getPlayCaller();
	}

	/**
	 * Clears only search and modules in memory; the stored modules, favourites and login details
	 * are left as they are.
	 */
	public void reset() {
		search = new DirInfo();
		modules = new DirInfo();
	}

	/**
	 * Does nothing when modules has no FAVOURITE entry, which happens when creatTools was not run
	 * or the platform is not 1; otherwise it updates dirNum and saves the whole favourite node
	 * under the server url.
	 */
	public void addToFavourite(DirInfo dirInfo) {
		DirInfo fav = modules.getDirInfo(UserBaseInfo.FAVOURITE);
		if (fav != null) {
			fav.childDir.add(dirInfo);
			fav.dirNum = fav.childDir.size();
			PEMPreferences.getInstence(this).setFavourite(userInfo.getUrl(),
					modules.getDirInfo(UserBaseInfo.FAVOURITE).toJsonObject()
							.toString());
		}
	}

	/**
	 * A null id or a missing favourite node gives false; otherwise an id matches either a child
	 * directory or a channel.
	 */
	public boolean isFavourite(String id) {
		if (id != null) {
			DirInfo f = modules.getDirInfo(UserBaseInfo.FAVOURITE);
			if (f != null) {
				return f.getDirInfo(id) != null || f.getChaInfo(id) != null;
			}
		}
		return false;
	}

	/**
	 * Map and favourite entries are added only on platform 1, and then saved favourite JSON for
	 * this server url is loaded into a second FAVOURITE node; snapshot, setting and about are
	 * always added, and every tool id goes into skipModule.
	 */
	public void creatTools() {
		if (PEMPreferences.getInstence(this).getPlatform() == 1) {
			DirInfo map = new DirInfo();
			map.name = "地图";
			map.id = MAP;
			map.icoId = String.valueOf(R.drawable.map);
			modules.insertDir(map);
			modules.skipModule.add(MAP);
			DirInfo fav = new DirInfo();
			fav.name = "收藏";
			fav.id = FAVOURITE;
			fav.icoId = String.valueOf(R.drawable.faviourte);
			modules.insertDir(fav);
			modules.skipModule.add(FAVOURITE);
			String dirs = PEMPreferences.getInstence(this).getFavourite(
					userInfo.getUrl());
			if (!dirs.equals("")) {
				DirInfo savedFav = new DirInfo();
				savedFav.id = FAVOURITE;
				savedFav.name = "收藏";
				savedFav.fromJson(dirs);
				modules.insertDir(savedFav);
			}
		}
		DirInfo snapShot = new DirInfo();
		snapShot.name = "录像与截图";
		snapShot.id = UserBaseInfo.SNAPSHOT;
		snapShot.icoId = String.valueOf(R.drawable.snapshot);
		modules.insertDir(snapShot);
		modules.skipModule.add(UserBaseInfo.SNAPSHOT);
		DirInfo setting = new DirInfo();
		setting.name = "设置";
		setting.id = UserBaseInfo.SETTING;
		setting.icoId = String.valueOf(R.drawable.setting);
		modules.insertDir(setting);
		modules.skipModule.add(UserBaseInfo.SETTING);
		DirInfo about = new DirInfo();
		about.name = "关于";
		about.id = UserBaseInfo.ABOUT;
		about.icoId = String.valueOf(R.drawable.about);
		modules.insertDir(about);
		modules.skipModule.add(UserBaseInfo.ABOUT);
	}

	/**
	 * When no child directory has that id, the removal falls back to the channel list, and the
	 * favourite node is saved whichever list changed.
	 */
	public void removeFavourite(String id) {
		DirInfo fav = modules.getDirInfo(FAVOURITE);
		if (fav != null) {
			if (fav.childDir.remove(fav.getDirInfo(id))) {
				fav.dirNum = fav.childDir.size();
			} else {
				fav.childCha.remove(fav.getChaInfo(id));
				fav.chaNum = fav.childCha.size();
			}
			PEMPreferences.getInstence(this).setFavourite(userInfo.getUrl(),
					modules.getDirInfo(FAVOURITE).toJsonObject().toString());
		}
	}

	public void addToFavourite(ChaInfo chaInfo) {
		DirInfo fav = modules.getDirInfo(FAVOURITE);
		if (fav != null) {
			fav.childCha.add(chaInfo);
			fav.chaNum = fav.childCha.size();
			PEMPreferences.getInstence(this).setFavourite(userInfo.getUrl(),
					modules.getDirInfo(FAVOURITE).toJsonObject().toString());
		}
	}

	public void setLoginCaller(Class<?> loginCaller) {
		this.loginCaller = loginCaller;
		PEMPreferences.getInstence(this).setLogCaller(loginCaller);
	}

	public Class<?> getLoginCaller() {
		return loginCaller;
	}

	public void setPlayCaller(Class<?> playCaller) {
		this.playCaller = playCaller;
		PEMPreferences.getInstence(this).setPlayCaller(playCaller);
	}

	public Class<?> getPlayCaller() {
		return playCaller;
	}
}
