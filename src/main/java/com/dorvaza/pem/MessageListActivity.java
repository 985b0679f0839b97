/*
 * Shows a full-screen, title-less list of push messages built from MessageListView, with this
 * activity as the view's button callback target. The list is reloaded on every resume and whenever
 * a PushMessageService.PUSH_MESSAGE_UPDATED broadcast arrives. The receiver is registered in
 * onCreate and unregistered in onDestroy, so those two calls must stay paired. The back key goes
 * to the view's onBack, and the view's back-button callback finishes the activity.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.contentframe.MessageListView;
import com.dorvaza.message.PushMessageService;

public class MessageListActivity extends Activity implements IActivityOperation {

	private MessageListView messageListView;

	private MessageUpdatedBroadcastReciver reciver;

	public MessageListActivity() {

	}

	private class MessageUpdatedBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a Handler runs onReceive on the main thread, so the
			// view can be reloaded here directly.
			messageListView.reloadMessage();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, or requestFeature throws, so
		// this block has to run before the view is set.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.requestFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		messageListView = new MessageListView(this, "消息列表");
		messageListView.setIActivityOperation(this);

		setContentView(messageListView);

		regReciver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first key-down is acted on, so holding Back does not repeat onBack, and
		// returning true keeps the default finish from running.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			messageListView.onBack();
			return true;
		}

		// Other keys are reported as unhandled without going through super.onKeyDown.
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The MESSAGE_INFO group and its two delete items are the context menu ids handled here.
		// info.position is the list row that was pressed.
		if (item.getGroupId() == MessageListView.MESSAGE_INFO) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			if (item.getItemId() == MessageListView.MESSAGE_INFO_DELETE_ALL) {
				messageListView.deleteALLMessage(info.position);
			}

			if (item.getItemId() == MessageListView.MESSAGE_INFO_DELETE) {
				messageListView.deleteMessage(info.position);
			}
		}

		// The superclass result is returned even when a delete was handled here.
		return super.onContextItemSelected(item);
	}

	private void regReciver() {

		IntentFilter intentFilter = new IntentFilter();
		/* 推送消息有更新 */
		intentFilter.addAction(PushMessageService.PUSH_MESSAGE_UPDATED);
		reciver = new MessageUpdatedBroadcastReciver();
		registerReceiver(reciver, intentFilter);
	}

	private void unregReciver() { 
		
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// must run once per regReciver call.
		unregisterReceiver(reciver);
		
	}
	
	@Override
	protected void onResume() {

		/* 重新加载消息 */
		messageListView.reloadMessage();

		// The list is reloaded before super.onResume, so it is refreshed each time the screen
		// returns to the foreground.
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		unregReciver();

		super.onDestroy();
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
