/*
 * Service that registers the device with a push server, then polls for new messages on a worker
 * thread and rebroadcasts them to the app. Polling starts only once a bound client passes an
 * HttpExe to PMBinder.setHttpExe. Successful registration then creates the worker thread and
 * queues the first fetch. Each fetch schedules the next one, so the loop runs until onDestroy
 * quits the thread.
 */
package com.dorvaza.message;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorvaza.contentframe.PEMHelper;
import com.dorvaza.entity.MessageDataEntity;
import com.dorvaza.entity.MessageDevEntity;
import com.dorvaza.network.HttpExe;

import java.util.ArrayList;

public class PushMessageService extends Service implements Handler.Callback {
	private static final int GETMESSAGEDATA=1;
	
	public static final String PUSH_MESSAGE_ACTION="com.dorvaza.pem.pushmessage_action";
	public static final String PUSH_MESSAGE_UPDATED="com.dorvaza.pem.pushmessage_updated";
	private  String deviceToken;
	private  HttpExe mHttpExe;
	/**
	 * Delay between polls in milliseconds. setFrequency converts from seconds, so 30 becomes
	 * 30000.
	 */
	private int mFrequency = 60000;
	private HandlerThread mWorkThread;
	private Handler workHandler;
	
	/**
	 * 向推送服务器注册
	 */
	private boolean getMessageDev() {
		boolean result = false;
		MessageDevEntity messageDev = _GetMessageDev(mHttpExe, deviceToken);
		if (messageDev.errno == 0) {
			result = true;
		} else {
			Toast.makeText(this, messageDev.output, Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	public static MessageDevEntity _GetMessageDev(HttpExe exe, String strDeviceToken) {

		MessageDevEntity messageDev = new MessageDevEntity();
		messageDev.deviceToken = strDeviceToken;
		messageDev.getContent(exe);
		return messageDev;
	}

	private boolean getMessageData() {
		
		boolean result = false;
		MessageDataEntity messageData = _GetMessageData(mHttpExe, deviceToken);
		// Broadcasts only when the server reports errno 0 and at least one message. The return
		// value is not used by the polling loop.
		if (messageData.errno == 0 && messageData.msgs.size() > 0) {
			sendToPEM(messageData.msgs);
			result = true;
		}
		return result;
	}

	public static MessageDataEntity _GetMessageData(HttpExe exe, String strDeviceToken) {

		MessageDataEntity messageData = new MessageDataEntity();
		messageData.deviceToken = strDeviceToken;
		messageData.getContent(exe);
		return messageData;
	}

	public PMBinder mBinder=new PMBinder();
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("", "onBind");
		return mBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("", "onUnbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		Log.d("", "onCreate");
		super.onCreate();	
		// The identifier sent to the push server comes from PEMHelper.getIMEI and is set in
		// onCreate, which runs before onBind hands out the binder.
		deviceToken = PEMHelper.getIMEI(this);
	}
	
	private void startService() {
		if (getMessageDev()) {
			mWorkThread = new HandlerThread("PushMessageThread");
			mWorkThread.start();
			workHandler = new Handler(mWorkThread.getLooper(),this);
			workHandler.sendEmptyMessage(GETMESSAGEDATA);
		}
	}
	@Override
	public void onDestroy() {
		if(mWorkThread!=null)
		{
			mWorkThread.quit();
		}
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case GETMESSAGEDATA:
			getMessageData();
			// The next fetch is rescheduled after every fetch, successful or not. mFrequency is
			// read at this point, so a changed frequency takes effect from the following cycle.
			workHandler.sendEmptyMessageDelayed(GETMESSAGEDATA, mFrequency);
			break;
		default:
			break;
		}
		return false;
	}
	public class PMBinder extends Binder implements IPushMessageBinder{
		@Override
		public void setHttpExe(HttpExe exe) {
			mHttpExe = exe;
			startService();
		}
		@Override
		public void setFrequency(int second) {
			mFrequency=second*1000;
		}
		@Override
		public void getNewMessage() {
			getMessageData();
		}
	}
	
	private void sendToPEM(ArrayList<PushMessageItem> pms)
	{
		Intent intent=new Intent(PUSH_MESSAGE_ACTION);
		// The extra key is the toString of the PushMessageItem class, and receivers must use the
		// same key to read the JSON array text.
		intent.putExtra(PushMessageItem.class.toString(), PushMessageItem.toJsonObject(pms).toString());
		sendBroadcast(intent);
	}
}
