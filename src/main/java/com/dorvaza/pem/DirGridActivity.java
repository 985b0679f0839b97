/*
 * The directory grid of the platform edition. onCreate creates the tools on UserBaseInfo, builds
 * the grid from its modules, then starts the push message service and the update check. Leaving
 * sends a logout without waiting for it, stops the push service and finishes. Footer button 3
 * toggles the open directory in the favourites.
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

import com.dorvaza.contentframe.DirGridView;
import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.contentframe.PEMHelper;
import com.dorvaza.entity.LogoutEntity;
import com.dorvaza.network.APICaller;

/**
 * Directory grid of the platform edition: the modules from the login plus the tools.
 */
public class DirGridActivity extends Activity implements IActivityOperation {
	private DirGridView view;
	private UserBaseInfo mUserBaseInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		mUserBaseInfo = (UserBaseInfo) getApplication();
		mUserBaseInfo.creatTools();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Same column rule as the other grids: screen width divided by 80dp.
		view = new DirGridView(this, mUserBaseInfo.getModules(), (int) (dm.widthPixels / (80 * dm.density)));
		view.setiActivityOperation(this);
		setContentView(view);
		mUserBaseInfo.startPushMessageService();
		mUserBaseInfo.checkUpdate(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			view.onBack();
			return true;
		}
		return false;
	}

	@Override
	public void onBackButton() {
		// The reply is not waited for: the handler only gives the message a target.
		Message msg = Message.obtain(new Handler());
		// The logout carries the device IMEI.
		msg.obj = new LogoutEntity(PEMHelper.getIMEI(this));
		new APICaller(mUserBaseInfo.mNetOperationLoader).execute(msg);
		// Push messages stop with the logout.
		mUserBaseInfo.stopPushMessageService();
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

	/**
	 * The favourite button of an open directory: adds it to the favourites or removes it.
	 */
	@Override
	public void onFooterButton3() {
		String id = view.getNowId();
		if (view.isFavourite)
			mUserBaseInfo.removeFavourite(id);
		else
			mUserBaseInfo.addToFavourite(view.rootDir.getDirInfo(id));
		// Read back from UserBaseInfo rather than negated, so the flag and icon match what was
		// actually stored.
		view.isFavourite = mUserBaseInfo.isFavourite(id);
		// fav1 marks a favourite, fav0 a directory that isn't one.
		view.fav.button.setImageResource(view.isFavourite ? R.drawable.fav1 : R.drawable.fav0);
	}

	@Override
	public void onFooterButton4() {
	}
}
