/*
 * Lists the devices of the standard edition. onCreate builds the view and gets the caller for the
 * login caller class, then runs getcfg through SDKRuner. The handler receives the result on the
 * main thread, with arg1 as the error code. Success decodes the caller's config bytes into the
 * view. A logout result quits the caller and closes the screen. The view reaches this activity
 * through the IActivityOperation callbacks.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorvaza.contentframe.DevConfig;
import com.dorvaza.contentframe.DevListView;
import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.network.BaseSDKCaller;
import com.dorvaza.network.SDKRuner;
import com.dorvaza.network.SingleSDKCaller;
import com.dorvaza.network.StateCode;

/**
 * Device list of the standard edition: the devices and channels come from the SDK's config.
 */
public class DevListActivity extends Activity implements IActivityOperation {
	private DevListView view;
	private UserBaseInfo mUserBaseInfo;
	private BaseSDKCaller caller;
	/**
	 * The error code of the last getcfg, kept so footer button 3 can show it later.
	 */
	private int lastError;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BaseSDKCaller.getcfg) {
				lastError = msg.arg1;
				// The config bytes are read from the caller after getcfg completes, which holds
				// only when getCallerInstance returned a SingleSDKCaller.
				byte[] cfg = ((SingleSDKCaller) caller).mConfig;
				// setDevs(null) reports the error through onFooterButton3.
				if (msg.arg1 == 0 && cfg != null)
					view.setDevs(DevConfig.decode(new String(cfg)));
				else
					view.setDevs(null);
			} else if (msg.what == BaseSDKCaller.logout) {
				// The caller is quit before the activity finishes.
				caller.quit();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature must come before setContentView.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		mUserBaseInfo = (UserBaseInfo) getApplication();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// One column per 80dp: 480px wide at density 1.5 gives 480 / 120 = 4 columns.
		view = new DevListView(this, mUserBaseInfo.getModules(), (int) (dm.widthPixels / (80 * dm.density)));
		view.setiActivityOperation(this);
		setContentView(view);
		caller = BaseSDKCaller.getCallerInstance(mUserBaseInfo.getLoginCaller(), mUserBaseInfo);
		loadCfg();
	}

	private void loadCfg() {
		new SDKRuner(handler, caller).execute(BaseSDKCaller.getcfg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key acts; the view decides whether to step back
		// or leave.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			view.onBack();
			return true;
		}
		// Every other key is reported as unhandled.
		return false;
	}

	@Override
	public void onBackButton() {
		new SDKRuner(handler, caller).execute(BaseSDKCaller.logout);
	}

	@Override
	public void onHeadButton2() {
	}

	@Override
	public void onFooterButton1() {
	}

	@Override
	public void onFooterButton2() {
		// Refresh runs getcfg again; the reply goes through the same handler.
		loadCfg();
	}

	@Override
	public void onFooterButton3() {
		Toast.makeText(this, StateCode.translate(lastError), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFooterButton4() {
	}
}
