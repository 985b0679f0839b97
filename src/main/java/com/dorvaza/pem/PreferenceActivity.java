/*
 * Shows a full-screen, title-less settings screen built from PreferenceView, with this activity as
 * the view's button callback target. The back key goes to the view's onBack, the view's
 * back-button callback finishes the activity, and the other callbacks do nothing.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.contentframe.PreferenceView;

public class PreferenceActivity extends Activity implements IActivityOperation {

	private PreferenceView preferenceView;
	
	public PreferenceActivity() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Here the features are requested after super.onCreate but still before setContentView,
		// which is the order requestFeature needs.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		
		preferenceView = new PreferenceView(this, "设置");		
		preferenceView.setiActivityOperation(this);		
		setContentView(preferenceView);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only a non-repeated Back press is forwarded, and it is consumed so the default finish
		// does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			preferenceView.onBack();
			return true;
		}

		return false;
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
